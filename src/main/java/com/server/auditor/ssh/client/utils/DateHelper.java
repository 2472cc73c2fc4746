package com.server.auditor.ssh.client.utils;

import java.util.Date;

/**
 * Forwards to DateTimeUtils, so both classes share one local pattern.
 */
public final class DateHelper {

    private DateHelper() {
    }

    // Local date-time as the database stores it ("yyyy-MM-dd HH:mm:ss").
    public static String formatDate(Date date) {
        return DateTimeUtils.formatDateTime(date);
    }
}
