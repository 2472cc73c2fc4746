/*
 * Pairs each kind of session change with a string resource. NOTIFICATION_NONE carries 0 instead of
 * a resource id. Start and stop of SFTP share their strings with the terminal events, and both
 * port forwarding events share one string, so the text alone does not tell these changes apart.
 */
package com.server.auditor.ssh.client.session.service.notification;

import android.support.annotation.StringRes;

import com.server.auditor.ssh.client.R;

/**
 * The change of the sessions that the summary notification announces; its text is the notification's ticker.
 */
public enum SessionNotification {
    NOTIFICATION_NONE(0),
    NOTIFICATION_START_CONNECTION(R.string.connected),
    NOTIFICATION_CONNECTION_CLOSED(R.string.close_connection),
    NOTIFICATION_START_SFTP_SESSION(R.string.connected),
    NOTIFICATION_STOP_SFTP_SESSION(R.string.close_connection),
    NOTIFICATION_START_PORT_FORWARDING(R.string.port_forwarding),
    NOTIFICATION_STOP_PORT_FORWARDING(R.string.port_forwarding),
    NOTIFICATION_DESTROY_SERVICE(R.string.close_all_connection);

    @StringRes
    private final int textResId;

    SessionNotification(@StringRes int textResId) {
        this.textResId = textResId;
    }

    @StringRes
    public int getTextResId() {
        return textResId;
    }
}
