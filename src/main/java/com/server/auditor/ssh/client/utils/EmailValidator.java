/*
 * Accepts an address only when splitting on "@" gives exactly two non-empty parts: "a@b" passes,
 * while "a@b@c", "@b" and "a@" fail, the last because split drops the trailing empty part.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

public class EmailValidator {
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            return false;
        }
        String[] parts = email.split("@");
        if (parts.length != 2) {
            return false;
        }

        String local = parts[0];
        String domain = parts[1];
        return !local.isEmpty() && !domain.isEmpty();
    }
}
