package com.pelvaro.data.gateway.server.service;

/**
 * 邮件操作接口
 */
public interface EmailService {

    /**
     * 发送带附件的邮件
     */
    int sendAttachmentsMail(String to, String cc, String subject);

}
