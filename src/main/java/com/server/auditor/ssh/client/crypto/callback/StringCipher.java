package com.server.auditor.ssh.client.crypto.callback;

/**
 * Encrypts strings and gives them back in clear.
 */
public interface StringCipher {

    String encrypt(String clearText);

    /**
     * Inverse of encrypt: text from encrypt comes back as the original clear text.
     */
    String decrypt(String cipherText);
}
