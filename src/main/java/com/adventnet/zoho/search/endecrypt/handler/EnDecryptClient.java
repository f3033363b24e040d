/*
 * Declares string and stream encryption selected by a key string. Callers get an encrypt or
 * decrypt Cipher for a key and pass it to encrypt or decrypt, or wrap a stream for the key
 * instead. init takes a token, the module types in use and a cache count. isEncryptedPrefix
 * inspects an input stream.
 */
package com.adventnet.zoho.search.endecrypt.handler;

import com.adventnet.zoho.search.endecrypt.object.ModuleTypeENUM;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;

public interface EnDecryptClient {

    void init(String authToken, ModuleTypeENUM[] moduleTypeENUMS, int cacheCount) throws Exception;

    String encrypt(Cipher cipher, String plainText) throws Exception;

    String decrypt(Cipher cipher, String encryptedText) throws Exception;

    Cipher getEncryptCipher(String key) throws Exception;

    Cipher getDecryptCipher(String key) throws Exception;

    OutputStream getEncryptedOutputStream(String key , OutputStream outputStream) throws Exception;

    InputStream getDecryptedInputStream(String key , InputStream inputStream) throws Exception;

    boolean isEncryptedPrefix(InputStream inputStream) throws Exception;
}
