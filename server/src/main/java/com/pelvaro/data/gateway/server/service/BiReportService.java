/*
 * Contract for the report operations; each returns an integer status code as Constants defines.
 */
package com.pelvaro.data.gateway.server.service;

public interface BiReportService {

    int genExcel(String name);

    int sendEmail(String name, String subject);
}
