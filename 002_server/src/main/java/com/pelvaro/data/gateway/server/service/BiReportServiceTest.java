/*
 * Runs under SpringRunner with a Spring Boot context and injects BiReportService, but declares no
 * test methods, so it holds only that field.
 */
package com.pelvaro.data.gateway.server.service;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@SpringBootTest
@RunWith(SpringRunner.class)
public class BiReportServiceTest {

    @Autowired
    private BiReportService biReportService;

}
