/*
 * Sends one mail from the configured sender that carries every file of the report folder as an
 * attachment.
 */
package com.pelvaro.data.gateway.server.service.impl;

import com.pelvaro.data.gateway.server.common.Constants;
import com.pelvaro.data.gateway.server.service.EmailService;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * Spring injects the sender and both properties; an instance made with new has a null mailSender,
 * so every send returns FAIL.
 */
@Service
public class EmailServiceImpl implements EmailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailServiceImpl.class);

    @Autowired
    public JavaMailSender mailSender;

    @Value("${report.mail.from}")
    private String from;

    @Value("${report.folder}")
    private String reportFolder;

    /**
     * Returns Constants.SUCCESS once the message is sent; any exception on the way is logged and
     * becomes Constants.FAIL.
     */
    @Override
    public int sendAttachmentsMail(String to, String cc, String subject) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // Multipart mode is needed, or addAttachment throws.
            MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");
            helper.setFrom(from);
            helper.setTo(to);
            helper.setCc(cc);
            helper.setSubject(subject);
            helper.setText("附件为报表，请查收。");
            // A missing folder gives null here, so the loop throws and the call returns FAIL;
            // subfolders are skipped, and an empty folder sends a mail with no attachment.
            for (File file : new File(reportFolder).listFiles(File::isFile)) {
                helper.addAttachment(file.getName(), file);
            }
            mailSender.send(message);
            return Constants.SUCCESS;
        } catch (Exception e) {
            // Passing the exception as the last argument logs its stack trace.
            LOGGER.error("Cannot send the mail {}", subject, e);
            return Constants.FAIL;
        }
    }
}
