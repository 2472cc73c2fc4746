/*
 * Receives the count that COUNT_FILES_TASK produces for calculateSize.
 */
package com.server.auditor.ssh.client.sftp;

public interface SizeCallback {

    public void onSizeReceived(long size);

}
