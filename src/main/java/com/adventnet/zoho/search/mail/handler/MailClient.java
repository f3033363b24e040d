/*
 * Contract for sending one mail with recipients, HTML and text bodies, a template ID, attachments
 * and an async flag, returning a boolean.
 */
package com.adventnet.zoho.search.mail.handler;

import org.json.JSONArray;

public interface MailClient {
    public boolean sendMail(String from, String replyTo, String to, String[] cc, String[] bcc, String subject, String htmlBody, String textBody, String templateID, String fromName, JSONArray attachments, boolean isAsync);
}
