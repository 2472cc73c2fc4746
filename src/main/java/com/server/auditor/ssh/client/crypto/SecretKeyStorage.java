package com.server.auditor.ssh.client.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.server.auditor.ssh.client.app.TermiusApplication;

import java.nio.charset.Charset;

/**
 * Keeps the key of the account, derived from the user's password at login; data sent to the
 * sync server is encrypted with it (see {@link LocalCipher}).
 */
public class SecretKeyStorage {

    private static final String PREFERENCES = "secret_key_storage";
    private static final String KEY = "account_key";

    private final SharedPreferences preferences;

    public SecretKeyStorage() {
        this(TermiusApplication.getTermiusAppContext());
    }

    public SecretKeyStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Derives the account key from the password and the account's salt (given by the server at
     * login) with PBKDF2 and keeps it.
     */
    public byte[] saveKeyFromPassword(String password, String salt) {
        // The salt is the UTF-8 bytes of the server's salt string. The same password and salt
        // always give the same 32-byte key.
        byte[] key = CryptoUtils.deriveKey(password, salt.getBytes(Charset.forName("UTF-8")),
                CryptoUtils.PBKDF2_ITERATIONS, CryptoUtils.KEY_LENGTH_BITS);
        // commit writes the key before returning, so the next encrypt finds it.
        preferences.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }

    /**
     * The kept account key, or null before the first login.
     */
    public byte[] getKey() {
        String stored = preferences.getString(KEY, null);
        return stored == null ? null : Base64.decode(stored, Base64.NO_WRAP);
    }

    public boolean hasKey() {
        // True as soon as the entry exists; the value is not decoded.
        return preferences.contains(KEY);
    }

    public void clear() {
        // After this, LocalCipher falls back to the app key, and text sealed with the account key
        // comes back from decrypt unchanged.
        preferences.edit().remove(KEY).commit();
    }
}
