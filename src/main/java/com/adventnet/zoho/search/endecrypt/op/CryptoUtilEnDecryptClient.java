/*
 * Encrypts and decrypts with AES in CBC mode, deriving the AES key from a key string used as the
 * PBKDF2 salt. Each key string is derived once and kept in a shared, bounded cache, and every call
 * then builds a fresh Cipher from the cached key. encrypt and decrypt run that Cipher over UTF-8
 * text and carry the ciphertext as Base64. The stream methods wrap a caller's stream in
 * CipherOutputStream or CipherInputStream built from the same ciphers.
 */
package com.adventnet.zoho.search.endecrypt.op;

import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.endecrypt.object.ModuleTypeENUM;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.zoho.framework.utils.crypto.EnDecryptUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtilEnDecryptClient implements EnDecryptClient {

    /**
     * Static, so all instances share it; it holds at most 100 derived keys indexed by key string,
     * and an evicted key is derived again on its next use.
     */
    private static Cache<String, SecretKeySpec> secretKeySpecCache = CacheBuilder.newBuilder().maximumSize(100).build();

    @Override
    public void init(String authToken, ModuleTypeENUM[] moduleTypeENUMS, int cacheCount) throws Exception {
    }

    @Override
    public Cipher getEncryptCipher(String key) throws Exception {
        return getCipher(Cipher.ENCRYPT_MODE, key);
    }

    @Override
    public Cipher getDecryptCipher(String key) throws Exception {
        return getCipher(Cipher.DECRYPT_MODE, key);
    }

    private static Cipher getCipher(int enCryptMode, String saltStr) throws Exception {
        // Check-then-put without locking: two threads may both derive the same key, and the later
        // put just replaces an equal value.
        SecretKeySpec keySpec = secretKeySpecCache.getIfPresent(saltStr);
        if (keySpec == null) {
            char[] cryptTagChars = EnDecryptUtil.getCryptTagChars();
            byte[] salt = saltStr.getBytes(StandardCharsets.UTF_8);
            // Runs 65556 PBKDF2 iterations to make a 256-bit key, using the tag characters as
            // password and the UTF-8 bytes of the key string as salt.
            PBEKeySpec spec = new PBEKeySpec(cryptTagChars, salt, 65556, 256);
            SecretKey secretkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec);
            keySpec = new SecretKeySpec(secretkey.getEncoded(), "AES");
            secretKeySpecCache.put(saltStr, keySpec);
        }
        // A new Cipher per call keeps each caller's cipher state separate; only the derived key is
        // reused.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(enCryptMode, keySpec, new IvParameterSpec(new byte[16]));
        return cipher;
    }

    @Override
    public String encrypt(Cipher cipher, String plainText) throws Exception {
        byte[] bytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Base64 makes the ciphertext printable; its output is ASCII, so the default-charset
        // String conversion keeps it intact in ASCII-compatible charsets.
        bytes = Base64.getEncoder().encode(bytes);
        return new String(bytes);
    }

    @Override
    public String decrypt(Cipher cipher, String encryptedText) throws Exception {
        // Reverses encrypt: Base64-decode, run the cipher, then read the bytes as UTF-8.
        byte[] decode = Base64.getDecoder().decode(encryptedText);
        byte[] bytes = cipher.doFinal(decode);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public OutputStream getEncryptedOutputStream(String key, OutputStream outputStream) throws Exception {
        Cipher cipher = getEncryptCipher(key);
        // Closing the returned stream is what writes the final padded block, so callers must close
        // it.
        return new CipherOutputStream(outputStream, cipher);
    }

    @Override
    public InputStream getDecryptedInputStream(String key, InputStream inputStream) throws Exception {
        Cipher cipher = getDecryptCipher(key);
        return new CipherInputStream(inputStream, cipher);
    }

    @Override
    public boolean isEncryptedPrefix(InputStream inputStream) throws Exception {
        return true;
    }
}
