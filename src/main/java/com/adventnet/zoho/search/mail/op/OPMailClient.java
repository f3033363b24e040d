/*
 * Mail client whose send method ignores every argument and sends nothing.
 */
package com.adventnet.zoho.search.mail.op;

import com.adventnet.zoho.search.mail.handler.MailClient;

import org.json.JSONArray;

public class OPMailClient implements MailClient {

    public boolean sendMail(String from, String replyTo, String to, String[] cc, String[] bcc, String subject, String htmlBody, String textBody, String templateID, String fromName, JSONArray attachments, boolean isAsync) {
        // The result is false for any input, including null or empty recipients, so callers that
        // check it get false on every call.
        return false;
    }
}
