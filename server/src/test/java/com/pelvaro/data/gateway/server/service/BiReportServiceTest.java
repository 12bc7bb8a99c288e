/*
 * Runs under SpringRunner with a Spring Boot context and calls the two report endpoints under
 * /api/report on the demo folder, with GreenMail taking the mail on the application's SMTP port.
 */
package com.pelvaro.data.gateway.server.service;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@SpringBootTest
@RunWith(SpringRunner.class)
public class BiReportServiceTest {

    /**
     * GreenMailRule starts a fresh SMTP server on the ServerSetupTest SMTP port before each test
     * and stops it after, so every test starts with no received messages. Mail reaches it only if
     * the application's SMTP settings point at that port.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

    @Autowired
    private BiReportService biReportService;

    @Autowired
    private WebApplicationContext context;

    @Value("${report.folder}")
    private String reportFolder;

    /**
     * Builds a new MockMvc from the full web application context on each call, so requests go
     * through the real controllers without starting an HTTP server.
     */
    private MockMvc mockMvc() {
        return MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    public void testGenExcel() throws Exception {
        // The workbook name comes from the report setup, not from the "name" parameter; the same
        // text returns below as the mail subject.
        File workbookFile = new File(reportFolder, "测试示例.xlsx");
        // Removes a workbook left by an earlier run, so the read below proves this request wrote
        // it; delete just returns false when the file is absent.
        workbookFile.delete();

        // The endpoint's body is the result code as text, "1" on success and "0" on failure.
        mockMvc().perform(get("/api/report/genExcel").param("name", "sqls/demo")).andExpect(content().string("1"));

        // The try-with-resources closes the workbook after the checks; sales then users is the
        // same sheet order SparksqlServiceTest expects from sqls/demo.
        try (Workbook workbook = WorkbookFactory.create(workbookFile)) {
            assertEquals("sales", workbook.getSheetName(0));
            assertEquals("users", workbook.getSheetName(1));
        }
    }

    @Test
    public void testMissingFolder() throws Exception {
        // For a folder that does not exist, both endpoints answer "0" and no mail is sent, which
        // the zero count below confirms.
        mockMvc().perform(get("/api/report/genExcel").param("name", "sqls/missing")).andExpect(content().string("0"));
        mockMvc().perform(get("/api/report/sendEmail").param("name", "sqls/missing").param("subject", "缺失"))
                .andExpect(content().string("0"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void testSendEmail() throws Exception {
        mockMvc().perform(get("/api/report/sendEmail").param("name", "sqls/demo").param("subject", "月报"))
                .andExpect(content().string("1"));

        // Taking index 0 throws ArrayIndexOutOfBoundsException if no mail arrived.
        MimeMessage message = greenMail.getReceivedMessages()[0];
        // The subject parameter "月报" is not the mail subject; it shows up only as the attachment's
        // file name checked below.
        assertEquals("测试示例", message.getSubject());
        assertArrayEquals(new Address[]{new InternetAddress("recipient@mail.example")},
                message.getRecipients(Message.RecipientType.TO));
        assertArrayEquals(new Address[]{new InternetAddress("copy@mail.example")},
                message.getRecipients(Message.RecipientType.CC));
        // Reuses the helper from EmailServiceTest, which decodes MIME-encoded file names so the
        // Chinese name compares as plain text.
        assertTrue(EmailServiceTest.attachmentNames(message).contains("月报.xlsx"));
    }
}
