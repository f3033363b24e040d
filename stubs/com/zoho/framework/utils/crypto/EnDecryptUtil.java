/*
 * Stand-in for the crypto utility of the maker's framework, which can't be had. The secret that
 * the encryption keys are derived from is the system property endecrypt.secret; no secret is
 * written here.
 */
package com.zoho.framework.utils.crypto;

public class EnDecryptUtil {

    public static final String SECRET_PROPERTY = "endecrypt.secret";

    public static char[] getCryptTagChars() {
        String secret = System.getProperty(SECRET_PROPERTY);
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("No encryption secret: set the system property " + SECRET_PROPERTY);
        }
        return secret.toCharArray();
    }
}
