package com.server.auditor.ssh.client.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.api.TextCipher;
import com.server.auditor.ssh.client.crypto.callback.StringCipher;

/**
 * Encrypts values kept on the device (passwords, keys, passphrases, cloud credentials) with a
 * random AES key the app makes once and keeps in its private preferences.
 */
public class AppCipher implements StringCipher, TextCipher {

    private static final String PREFERENCES = "app_cipher";
    private static final String KEY = "app_key";
    private static final int KEY_LENGTH = 32;

    /**
     * Cached once loaded; shared by all instances and used by LocalCipher as its fallback key.
     */
    private static byte[] sKey;

    private final Context context;

    public AppCipher() {
        this(TermiusApplication.getTermiusAppContext());
    }

    public AppCipher(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two first calls cannot make two different keys. The key is 32 random
     * bytes, giving AES-256. commit writes it before anything is encrypted with it. If this
     * preference is lost, earlier cipher text no longer opens and decrypt gives it back unchanged.
     */
    static synchronized byte[] getKey(Context context) {
        if (sKey == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String stored = preferences.getString(KEY, null);
            if (stored != null) {
                sKey = Base64.decode(stored, Base64.NO_WRAP);
            } else {
                sKey = CryptoUtils.randomBytes(KEY_LENGTH);
                preferences.edit().putString(KEY, Base64.encodeToString(sKey, Base64.NO_WRAP)).commit();
            }
        }
        return sKey;
    }

    /**
     * Whether the text is already cipher text of this kind.
     */
    public boolean isEncrypted(String text) {
        return AesTextCipher.isEncrypted(text);
    }

    /**
     * Cipher text of the clear text; text that is already cipher text is kept as it is.
     */
    @Override
    public String encrypt(String clearText) {
        // Null and existing cipher text pass through, so encrypting twice gives the same result as
        // once.
        if (clearText == null || isEncrypted(clearText)) {
            return clearText;
        }
        return AesTextCipher.encrypt(getKey(context), clearText);
    }

    /**
     * Clear text of the cipher text; text that is not cipher text is given back as it is.
     */
    @Override
    public String decrypt(String cipherText) {
        if (!isEncrypted(cipherText)) {
            return cipherText;
        }
        return AesTextCipher.decrypt(getKey(context), cipherText);
    }
}
