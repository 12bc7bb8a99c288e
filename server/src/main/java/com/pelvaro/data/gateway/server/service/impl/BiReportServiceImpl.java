/*
 * Runs the report pipeline: fetch a result DTO by name from the query service, pass it to the
 * Excel service, and for mail, send the attachments only after the Excel step returns SUCCESS.
 * Both methods query afresh, so sendEmail does not reuse the output of an earlier genExcel call.
 */
package com.pelvaro.data.gateway.server.service.impl;

import com.pelvaro.data.gateway.server.common.Constants;
import com.pelvaro.data.gateway.server.dto.ExcelGenDto;
import com.pelvaro.data.gateway.server.service.BiReportService;
import com.pelvaro.data.gateway.server.service.EmailService;
import com.pelvaro.data.gateway.server.service.ExcelService;
import com.pelvaro.data.gateway.server.service.SparksqlService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BiReportServiceImpl implements BiReportService {

    @Autowired
    public EmailService emailService;
    @Autowired
    public ExcelService excelService;
    @Autowired
    public SparksqlService sparksqlService;

    @Override
    public int genExcel(String name) {
        ExcelGenDto resultDto = sparksqlService.getResultDto(name);
        // A null result stops here with FAIL, before the Excel service is called.
        if (null == resultDto) {
            return Constants.FAIL;
        }
        return excelService.genExcel(resultDto, "测试示例");
    }

    @Override
    public int sendEmail(String name, String subject) {
        int rs = Constants.FAIL;
        ExcelGenDto resultDto = sparksqlService.getResultDto(name);
        if (null == resultDto) {
            return rs;
        }
        // The caller's subject becomes the Excel title, while the mail itself goes out with a
        // fixed subject and fixed recipients.
        int genExcelRs = excelService.genExcel(resultDto, subject);
        if (Constants.SUCCESS == genExcelRs) {
            rs = emailService.sendAttachmentsMail("recipient@mail.example", "copy@mail.example", "测试示例");
        }
        return rs;
    }
}
