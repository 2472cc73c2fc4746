package com.server.auditor.ssh.client.crypto.api;

/**
 * Turns text into cipher text and back.
 */
public interface TextCipher {

    String encrypt(String clearText);

    /**
     * Inverse of encrypt: text from encrypt comes back as the original clear text.
     */
    String decrypt(String cipherText);
}
