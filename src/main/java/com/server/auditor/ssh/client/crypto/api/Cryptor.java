package com.server.auditor.ssh.client.crypto.api;

/**
 * Encrypts values kept on the device and gives them back in clear.
 */
public interface Cryptor {

    String encrypt(String clearText);

    /**
     * Gives the clear text of what encrypt of the same implementation returned.
     */
    String decrypt(String cipherText);
}
