/*
 * Each call to `encrypt` uses a fresh random nonce, so the same text gives different cipher text
 * each time. `decrypt` splits the nonce off the decoded bytes and lets GCM check the tag. Any
 * failure there returns the input unchanged.
 */
package com.server.auditor.ssh.client.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM on text: cipher text is "aes:" followed by Base64 of the 12 byte nonce and the sealed bytes.
 * Text without that form (or that does not open with the key) is given back as it is, so values
 * that were never encrypted read the same.
 */
final class AesTextCipher {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String PREFIX = "aes:";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * With a 128-bit tag the sealed bytes are the clear bytes plus 16. For example, "abc" gives 12
     * + 19 = 31 bytes, which is 44 Base64 characters, or 48 characters with the prefix.
     */
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private AesTextCipher() {
    }

    static boolean isEncrypted(String text) {
        return text != null && text.startsWith(PREFIX);
    }

    /**
     * The key must be 16, 24 or 32 bytes; any other length fails in `init`, and that failure is
     * rethrown as IllegalStateException.
     */
    static String encrypt(byte[] key, String clearText) {
        if (clearText == null) {
            return null;
        }
        try {
            byte[] nonce = CryptoUtils.randomBytes(NONCE_LENGTH);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
            byte[] sealed = cipher.doFinal(clearText.getBytes(UTF_8));
            byte[] out = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
            return PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(byte[] key, String cipherText) {
        if (!isEncrypted(cipherText)) {
            return cipherText;
        }
        try {
            byte[] in = Base64.decode(cipherText.substring(PREFIX.length()), Base64.NO_WRAP);
            // Input with no bytes after the nonce is given back unchanged.
            if (in.length <= NONCE_LENGTH) {
                return cipherText;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_LENGTH_BITS, in, 0, NONCE_LENGTH));
            // `doFinal` checks the tag, so a wrong key or altered bytes throw and end up in the
            // catch.
            byte[] clear = cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH);
            return new String(clear, UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return cipherText;
        }
    }
}
