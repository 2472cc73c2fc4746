package com.server.auditor.ssh.client.crypto;

import com.server.auditor.ssh.client.crypto.api.Cryptor;

/**
 * {@link Cryptor} with the app's own key, the one of {@link AppCipher}.
 */
public class LocalCryptor implements Cryptor {

    /**
     * Built with the application context; every instance shares AppCipher's single key.
     */
    private final AppCipher cipher = new AppCipher();

    @Override
    public String encrypt(String clearText) {
        return cipher.encrypt(clearText);
    }

    @Override
    public String decrypt(String cipherText) {
        return cipher.decrypt(cipherText);
    }
}
