/*
 * Runs under SpringRunner with a Spring Boot context and calls EmailService.sendAttachmentsMail
 * once with fixed string arguments.
 */
package com.pelvaro.data.gateway.server.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@SpringBootTest
@RunWith(SpringRunner.class)
public class EmailServiceTest {

    @Autowired
    private EmailService emailService;

    @Test
    public void testSendAttachmentsMail() {
        // There are no assertions, so the test passes whenever this call returns without throwing.
        emailService.sendAttachmentsMail("sender@mail.example"
                , "recipient@mail.example", "敏感稽查元数据库账户"
        );
    }
}
