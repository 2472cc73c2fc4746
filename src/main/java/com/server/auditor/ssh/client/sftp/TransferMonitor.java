/*
 * JSch progress monitor extended with start, a total size and a cancellation query, used by bulk
 * transfers.
 */
package com.server.auditor.ssh.client.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

public interface TransferMonitor extends SftpProgressMonitor {

    public void start();

    public void setTotalSize(long size);

    public boolean isCancelled();

}
