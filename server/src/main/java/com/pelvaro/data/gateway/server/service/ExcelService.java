/*
 * Turns a result DTO into Excel output under the given title and returns a status code.
 */
package com.pelvaro.data.gateway.server.service;

import com.pelvaro.data.gateway.server.dto.ExcelGenDto;

public interface ExcelService {

    int genExcel(ExcelGenDto resultDto, String title);
}
