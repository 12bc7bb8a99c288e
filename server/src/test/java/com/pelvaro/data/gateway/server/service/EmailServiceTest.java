/*
 * Runs under SpringRunner with a Spring Boot context and calls EmailService.sendAttachmentsMail
 * once with fixed string arguments; GreenMail, on the SMTP port the application is set to, takes
 * the mail.
 */
package com.pelvaro.data.gateway.server.service;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvaro.data.gateway.server.common.Constants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@SpringBootTest
@RunWith(SpringRunner.class)
public class EmailServiceTest {

    /**
     * A fresh GreenMail SMTP server per test; the mail is only captured if the application sends
     * to this test port.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

    @Autowired
    private EmailService emailService;

    @Value("${report.folder}")
    private String reportFolder;

    @Test
    public void testSendAttachmentsMail() throws Exception {
        // createDirectories does nothing when the folder already exists, and the write replaces
        // any earlier attachment.txt, so the folder holds at least one file to attach.
        Files.createDirectories(Paths.get(reportFolder));
        Files.write(Paths.get(reportFolder, "attachment.txt"), "1".getBytes(StandardCharsets.UTF_8));

        // The third argument comes back below as the mail's subject.
        assertEquals(Constants.SUCCESS.intValue(), emailService.sendAttachmentsMail("sender@mail.example"
                , "recipient@mail.example", "敏感稽查元数据库账户"
        ));

        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("敏感稽查元数据库账户", message.getSubject());
        assertTrue(attachmentNames(message).contains("attachment.txt"));
    }

    /**
     * Collects the decoded file names of a multipart message's parts and skips parts with no file
     * name, such as a text body. The cast throws ClassCastException when the content is not
     * multipart.
     */
    static List<String> attachmentNames(MimeMessage message) throws Exception {
        MimeMultipart multipart = (MimeMultipart) message.getContent();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < multipart.getCount(); i++) {
            String fileName = multipart.getBodyPart(i).getFileName();
            if (null != fileName) {
                // decodeText turns RFC 2047 encoded words back into text; names that are not
                // encoded pass through unchanged.
                names.add(MimeUtility.decodeText(fileName));
            }
        }
        return names;
    }
}
