/*
 * Converts between three forms of time: the database's local "yyyy-MM-dd HH:mm:ss" text, server
 * ISO timestamps, and relative or remaining time for display. parseIsoMillis is the core: it
 * strips fractional seconds, then picks a zoned pattern or assumes UTC. normalizeIsoTimestamp, the
 * subscription helpers and the trial helper all build on it. A new SimpleDateFormat is made on
 * every call rather than kept in a shared field. The subscription end comes from the shared
 * preference SA_SUB_VALID, and the trial end comes from AppSettings.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.SyncConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DateTimeUtils {

    // Local date-time as the database stores it.
    private static final String LOCAL_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    // Server timestamps: "2018-10-02T12:34:56", optionally with fraction of seconds and zone.
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * XXX accepts "Z" or an offset such as "+02:00".
     */
    private static final String ISO_ZONED_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private DateTimeUtils() {
    }

    public static String formatDateTime(Date date) {
        // Uses the device's default time zone, so the text is local time.
        return new SimpleDateFormat(LOCAL_DATE_TIME_PATTERN, Locale.ENGLISH).format(date);
    }

    public static Date parseDateTime(String dateTime) {
        try {
            return new SimpleDateFormat(LOCAL_DATE_TIME_PATTERN, Locale.ENGLISH).parse(dateTime);
        } catch (ParseException e) {
            // Unparseable input yields the current time instead of an exception.
            return new Date();
        }
    }

    public static long parseIsoMillis(String isoTimestamp) throws ParseException {
        if (isoTimestamp == null) {
            // The offset 0 marks that nothing could be parsed.
            throw new ParseException("No timestamp", 0);
        }
        // Drops fractional seconds after the time part, e.g. "2018-10-02T12:34:56.789Z" becomes
        // "2018-10-02T12:34:56Z".
        String timestamp = isoTimestamp.trim().replaceFirst("(T\\d{2}:\\d{2}:\\d{2})\\.\\d+", "$1");
        // yyyy-MM-ddTHH:mm:ss is 19 characters, so anything longer is read as a zone suffix;
        // "…56Z" (20) takes the zoned pattern, and "…56" (19) is read as UTC.
        if (timestamp.length() > 19) {
            return new SimpleDateFormat(ISO_ZONED_PATTERN, Locale.ENGLISH).parse(timestamp).getTime();
        }
        SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(timestamp).getTime();
    }

    // Server ISO timestamp (UTC) to the local form the database keeps.
    public static String normalizeIsoTimestamp(String isoTimestamp) {
        // Null and empty strings are returned unchanged.
        if (TextUtils.isEmpty(isoTimestamp)) {
            return isoTimestamp;
        }
        try {
            return formatDateTime(new Date(parseIsoMillis(isoTimestamp)));
        } catch (ParseException e) {
            // Text that cannot be parsed is returned as it came in.
            return isoTimestamp;
        }
    }

    public static CharSequence getRelativeTime(long time) {
        // Minute resolution, so e.g. 90 seconds ago is shown at the minute level rather than in
        // seconds.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    public static String formatLastSyncTime(String lastSyncTime) {
        try {
            Date date = SyncConstants.LastSyncTime.sLastSyncFormat.parse(lastSyncTime);
            return getRelativeTime(date.getTime()).toString();
        } catch (ParseException e) {
            // When the stored text does not match the sync format, it is shown raw.
            return lastSyncTime;
        }
    }

    // Whole days until the subscription ends; negative once it has ended or when there is none.
    public static long getDaysLeft() {
        long millisLeft = getSubscriptionMillisLeft();
        // Any negative value, whether expired or the -1 for no subscription, becomes -1. Otherwise
        // days are truncated, so 36 hours left gives 1.
        if (millisLeft < 0) {
            return -1;
        }
        return TimeUnit.MILLISECONDS.toDays(millisLeft);
    }

    // Whole hours until the subscription ends.
    public static long getSubscriptionTimeLeft() {
        // Negative values are clamped to 0, so both an ended and a missing subscription give 0
        // hours.
        return TimeUnit.MILLISECONDS.toHours(Math.max(0, getSubscriptionMillisLeft()));
    }

    public static long getRemainingTrialDays() {
        try {
            long millisLeft = parseIsoMillis(AppSettings.getInstance().getTrialValidTimestamp())
                    - System.currentTimeMillis();
            // An end time now or in the past gives 0 days.
            if (millisLeft <= 0) {
                return 0;
            }
            // Rounds up, so any part of a day counts as a whole one: 25 hours gives ceil(25/24) =
            // 2.
            return (long) Math.ceil(millisLeft / (double) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            // A missing (null) or unparseable trial timestamp also gives 0.
            return 0;
        }
    }

    private static long getSubscriptionMillisLeft() {
        String validUntil = AdapterRegistry.getInstance().getSharedPreferences().getString("SA_SUB_VALID", "");
        // The "" default means no stored value, reported as -1 like a parse failure.
        if (TextUtils.isEmpty(validUntil)) {
            return -1;
        }
        try {
            return parseIsoMillis(validUntil) - System.currentTimeMillis();
        } catch (ParseException e) {
            return -1;
        }
    }
}
