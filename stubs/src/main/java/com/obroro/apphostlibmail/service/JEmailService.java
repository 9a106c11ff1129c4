/*
 * Single instance whose settings stay empty until loadProperties runs; a missing or unreadable
 * mail.properties leaves hasConfig false. sendHtmlMessage falls back to port 25 when none is
 * configured.
 */
package com.obroro.apphostlibmail.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * STAND-IN da biblioteca de e-mail do fabricante (não disponível em nenhum repositório). Lê o
 * servidor SMTP e o remetente de mail.properties e envia mensagens HTML reais pelo JavaMail.
 */
public class JEmailService {

    private static final JEmailService INSTANCE = new JEmailService();

    private Properties properties = new Properties();

    private JEmailService() {
    }

    public static JEmailService getInstance() {
        return INSTANCE;
    }

    public synchronized void loadProperties() {
        Properties loaded = new Properties();
        try (InputStream in = JEmailService.class.getResourceAsStream("/mail.properties")) {
            if (in != null) {
                loaded.load(in);
            }
        } catch (IOException e) {
            loaded.clear();
        }
        properties = loaded;
    }

    public boolean hasConfig() {
        String host = properties.getProperty("mail.smtp.host");
        return host != null && !host.trim().isEmpty();
    }

    public void sendHtmlMessage(String to, String subject, String html) throws MessagingException {
        Properties smtp = new Properties();
        smtp.put("mail.smtp.host", properties.getProperty("mail.smtp.host"));
        smtp.put("mail.smtp.port", properties.getProperty("mail.smtp.port", "25"));

        MimeMessage message = new MimeMessage(Session.getInstance(smtp));
        message.setFrom(new InternetAddress(properties.getProperty("mail.from")));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        message.setContent(html, "text/html; charset=UTF-8");
        Transport.send(message);
    }
}
