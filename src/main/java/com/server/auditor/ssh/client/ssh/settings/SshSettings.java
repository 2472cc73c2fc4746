/*
 * Reads SSH connection settings from SharedPreferences once, in the constructor, and exposes them
 * through getters. The numeric settings are stored as strings and parsed one by one; a value that
 * fails to parse keeps its field default. The history-parsing permission also depends on an
 * app-wide switch.
 */
package com.server.auditor.ssh.client.ssh.settings;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppSettings;

public class SshSettings {
    /**
     * The defaults (60, 1, 60, 0) serve both as the preference fallbacks and as the values kept
     * when parsing fails.
     */
    private int keepAliveInterval = 60;
    private int keepAliveCount = 1;
    private int connectionTimeout = 60;
    private int compressionLevel = 0;
    private boolean hostOsPermission;
    private boolean parseHistoryPermission;

    public SshSettings(SharedPreferences prefs) {
        String stringKeepAliveInterval = prefs.getString("keep_alive_interval", String.valueOf(60));
        String stringKeepAliveCount = prefs.getString("keep_alive_max_count", String.valueOf(1));
        String stringConnectionTimeout = prefs.getString("ssh_connection_timeout", String.valueOf(60));
        String stringCompressionLevelNew = prefs.getString("compression_level_new", String.valueOf(0));
        setHostOsPermission(prefs.getBoolean("host_os_permission", true));
        // Both the stored preference and the app-wide history-parsing switch must be true, so
        // turning either off disables parsing.
        setParseHistoryPermission(prefs.getBoolean("parse_history_permission", true)
                && AppSettings.getInstance().isHistoryParsingEnabled());

        // Add invalid data protection: a value that fails to parse keeps its default
        try {
            compressionLevel = Integer.parseInt(stringCompressionLevelNew);
        } catch (NumberFormatException e) {
        }
        try {
            // For example, a stored value of "abc" throws, leaving keepAliveInterval at 60, while
            // "30" sets it to 30.
            keepAliveInterval = Integer.parseInt(stringKeepAliveInterval);
        } catch (NumberFormatException e) {
        }
        try {
            keepAliveCount = Integer.parseInt(stringKeepAliveCount);
        } catch (NumberFormatException e) {
        }
        try {
            connectionTimeout = Integer.parseInt(stringConnectionTimeout);
        } catch (NumberFormatException e) {
        }
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setHostOsPermission(boolean hostOsPermission) {
        this.hostOsPermission = hostOsPermission;
    }

    public int getKeepAliveCount() {
        return keepAliveCount;
    }

    public void setParseHistoryPermission(boolean parseHistoryPermission) {
        this.parseHistoryPermission = parseHistoryPermission;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public boolean isHostOsPermission() {
        return hostOsPermission;
    }

    public boolean isParseHistoryPermission() {
        return parseHistoryPermission;
    }
}
