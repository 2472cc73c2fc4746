/*
 * Holds the shared date format used for the stored last synchronization time.
 */
package com.server.auditor.ssh.client.synchronization;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SyncConstants {

    /**
     * A SimpleDateFormat is not thread-safe, so concurrent use of this shared instance needs care.
     */
    public static class LastSyncTime {
        // Format of "last_sync_datetime", read back by DateTimeUtils.formatLastSyncTime
        public static final SimpleDateFormat sLastSyncFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }
}
