/*
 * Hashing, PBKDF2 key derivation, random bytes and hex output used by the crypto classes.
 * Algorithm lookup failures are rethrown as IllegalStateException, so callers never handle checked
 * exceptions.
 */
package com.server.auditor.ssh.client.crypto;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class CryptoUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * These are the defaults `SecretKeyStorage` passes to `deriveKey`: 256 bits gives a 32 byte
     * key.
     */
    public static final int PBKDF2_ITERATIONS = 10000;
    public static final int KEY_LENGTH_BITS = 256;

    private CryptoUtils() {
    }

    /**
     * Lower case hex of the SHA-256 digest of the UTF-8 text; what the server gets instead of the password.
     */
    public static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(text.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Key bytes derived from a password with PBKDF2 (HMAC-SHA256).
     */
    public static byte[] deriveKey(String password, byte[] salt, int iterations, int keyLengthBits) {
        // A null password throws a NullPointerException here; the `finally` block wipes the spec's
        // copy of the password.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLengthBits);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        // A new SecureRandom is created on each call.
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        // The output is two characters per byte.
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because bytes are signed. For example, 0xAB (−85) >> 4
            // sign-extends, and & 0x0f gives 0xA, which is 'a'; the low half gives 'b'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
