/*
 * Integer status codes the report services return: 0 for failure, 1 for success.
 */
package com.pelvaro.data.gateway.server.common;

public class Constants {

    public static Integer FAIL = 0;
    public static Integer SUCCESS = 1;
}
