package com.server.auditor.ssh.client.crypto;

import android.content.Context;

import com.server.auditor.ssh.client.app.TermiusApplication;

/**
 * Encrypts what the app sends to the sync server and opens what it gets from there, with the
 * account key of {@link SecretKeyStorage} (the app's own key while there is no account key).
 */
public class LocalCipher {

    private final Context context;

    /** With the running application's context, looked up at each use (static holders keep this cipher). */
    public LocalCipher() {
        this(null);
    }

    public LocalCipher(Context context) {
        this.context = context;
    }

    private byte[] getKey() {
        // The key is read on every call, so a key saved or cleared at login applies at once.
        Context current = context != null ? context : TermiusApplication.getTermiusAppContext();
        byte[] key = new SecretKeyStorage(current).getKey();
        // Until an account key exists, AppCipher's app key is used.
        return key != null ? key : AppCipher.getKey(current);
    }

    public boolean isEncrypted(String text) {
        return AesTextCipher.isEncrypted(text);
    }

    public String encrypt(String clearText) {
        if (clearText == null) {
            return null;
        }
        // Text already in cipher form is encrypted again, unlike AppCipher.encrypt.
        return AesTextCipher.encrypt(getKey(), clearText);
    }

    /**
     * Clear text of the cipher text; text that is not cipher text is given back as it is.
     */
    public String decrypt(String cipherText) {
        if (!isEncrypted(cipherText)) {
            return cipherText;
        }
        return AesTextCipher.decrypt(getKey(), cipherText);
    }
}
