/*
 * Exposes the report operations over HTTP under /api/report. Each handler reads its request
 * parameters, delegates to the injected report service and returns that service's integer status
 * as the response body.
 */
package com.pelvaro.data.gateway.server.endpoint;

import com.pelvaro.data.gateway.server.service.BiReportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/report")
public class BiReportEndpoint {

    @Autowired
    public BiReportService biReportService;

    @ResponseBody
    @RequestMapping("/genExcel")
    public int genExcel(@RequestParam String name) {
        return biReportService.genExcel(name);
    }

    /**
     * The subject parameter is passed straight through, and the service uses it as the Excel
     * title.
     */
    @ResponseBody
    @RequestMapping("/sendEmail")
    public int sendEmail(@RequestParam String name, @RequestParam String subject) {
        return biReportService.sendEmail(name, subject);
    }
}
