package com.server.auditor.ssh.client.sftp.fragments;

/**
 * Result of a runtime permission request made for the SFTP panel, passed on by the hosting activity.
 */
public class PermissionResultEvent {

    private final int requestCode;
    private final String[] permissions;
    private final int[] grantResults;

    /**
     * Keeps the arrays as given, without copying them: the getters return those same arrays, so
     * changes to them show through.
     */
    public PermissionResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int[] getGrantResults() {
        return grantResults;
    }
}
