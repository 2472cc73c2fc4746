/*
 * Turns null into an empty string and returns any other string unchanged.
 */
package com.server.auditor.ssh.client.utils;

public final class StringHelper {

    private StringHelper() {
    }

    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
