/*
 * Holder for shared constants. Both classes have private constructors, so neither is ever
 * instantiated.
 */
package com.server.auditor.ssh.client.utils;

public final class Constants {

    private Constants() {
    }

    public static final class Defaults {
        public static final int zero = 0;

        private Defaults() {
        }
    }
}
