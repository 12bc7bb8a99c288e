/*
 * Looks up a result DTO by name; the report service treats null as failure.
 */
package com.pelvaro.data.gateway.server.service;

import com.pelvaro.data.gateway.server.dto.ExcelGenDto;

public interface SparksqlService {

    ExcelGenDto getResultDto(String name);
}
