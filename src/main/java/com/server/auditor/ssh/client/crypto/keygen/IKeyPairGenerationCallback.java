package com.server.auditor.ssh.client.crypto.keygen;

/**
 * Told when the keys of the account have been made after login or registration.
 */
public interface IKeyPairGenerationCallback {

    /**
     * Takes no arguments and returns nothing, so no failure is reported through it.
     */
    void onKeysGenerated();
}
