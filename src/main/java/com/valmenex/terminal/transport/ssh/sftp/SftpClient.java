/*
 * Wraps an SFTP channel opened through ChannelConnector and exposes single file operations on it.
 * prepareChannel stores the ChannelSftp, and every operation first checks that it exists and is
 * connected, returning null or false otherwise instead of throwing. SftpException from the server
 * is passed on to the caller. buildConfig returns the remote working directory and connectDirect
 * returns the remote home directory.
 */
package com.valmenex.terminal.transport.ssh.sftp;

import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.SshHostList;
import com.valmenex.terminal.transport.ssh.session.ChannelConnector;
import com.valmenex.terminal.transport.ssh.core.types.ChannelType;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.util.List;

public final class SftpClient extends ChannelConnector {

    /**
     * Null until prepareChannel runs. The other hooks never clear it, so a later disconnect shows
     * only through isConnected.
     */
    private ChannelSftp channel;

    public SftpClient(final String userName, final int port, final String host,
                      final String password, final String certificateFilePath,
                      final String passphrase, final String hostKeyStoreFilePath,
                      final HostKeyStore hostKeyStore, final SshHostList sshHostList,
                      final int keepAliveInterval, final int keepAliveCountMax,
                      final int connectionTimeout) {
        super(userName, port, host, password, certificateFilePath, passphrase, hostKeyStoreFilePath,
                hostKeyStore, sshHostList, keepAliveInterval, keepAliveCountMax, connectionTimeout,
                ChannelType.SFTP);
    }


    @Override
    protected void onChannelConnected(ChannelType channelType) {

    }

    @Override
    protected void prepareChannel(Channel channel, ChannelType channelType) {
        // Keeps the channel for all later operations, and nothing else in this class sets it.
        this.channel = (ChannelSftp) channel;
    }

    @Override
    protected void beforeDisconnect() {

    }

    @Override
    protected void afterDisconnect() {

    }

    public String buildConfig() throws SftpException {
        return channel != null && channel.isConnected() ? channel.pwd() : null;
    }

    public String connectDirect() throws SftpException {
        return channel != null && channel.isConnected() ? channel.getHome() : null;
    }

    /**
     * Returns the working directory as the server reports it after the change, so a relative path
     * like .. comes back resolved.
     */
    public String changeDirectory(String path) throws SftpException {
        if (channel != null && channel.isConnected()) {
            channel.cd(path);
            return channel.pwd();
        }

        return null;
    }

    public List<ChannelSftp.LsEntry> listDirectory(String path) throws SftpException {
        return channel != null && channel.isConnected() ? channel.ls(path) : null;
    }

    /**
     * Directories are removed with rmdir and files with rm. True means the request went out and
     * the server raised no error.
     */
    public boolean delete(String path, boolean isDirectory) throws SftpException {
        if (channel != null && channel.isConnected()) {
            if (isDirectory) {
                channel.rmdir(path);
            } else {
                channel.rm(path);
            }

            return true;
        }

        return false;
    }

    public boolean createDirectory(String path) throws SftpException {
        if (channel != null && channel.isConnected()) {
            channel.mkdir(path);
            return true;
        }

        return false;
    }

    public boolean rename(String oldName, String newName) throws SftpException {
        if (channel != null && channel.isConnected()) {
            channel.rename(oldName, newName);
            return true;
        }

        return false;
    }

    /**
     * Copies a remote file to a local path, reporting progress through the monitor.
     */
    public boolean download(String srcPath, String dstPath, SftpProgressMonitor progressMonitor) throws SftpException {
        if (channel != null && channel.isConnected()) {
            channel.get(srcPath, dstPath, progressMonitor);
            return true;
        } else return false;
    }

    /**
     * For a directory, only dstPath is created remotely; its contents are not copied here, so each
     * file inside needs its own call.
     */
    public boolean upload(String srcPath, boolean isDirectory, String dstPath, SftpProgressMonitor progressMonitor) throws SftpException {
        if (channel != null && channel.isConnected()) {
            if (!isDirectory) {
                channel.put(srcPath, dstPath, progressMonitor);
            } else {
                channel.mkdir(dstPath);
            }
        } else return false;

        return true;
    }

    /**
     * permission is the numeric mode, so rwxr-xr-x is octal 0755, which is 493 in decimal.
     */
    public boolean changeMode(String path, int permission) throws SftpException {
        if (channel != null && channel.isConnected()) {
            channel.chmod(permission, path);
        } else return false;

        return true;
    }
}
