/*
 * Exposes a file-system transport as a session of type FileSystem. Each file operation is handed
 * straight to the transport and its result is returned unchanged: path lookup, listing, sorting,
 * copy, rename, upload, create, size and item counts, and storage-class choice. The constructor
 * registers a state listener, so the transport's connect, disconnect and failure events reach the
 * inherited notify methods. A failed connect is reported through notifyError as well. The
 * connected and disconnected hooks are empty, so the session keeps no per-connection state of its
 * own.
 */
package com.valmenex.terminal.session;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.base.session.FileSystemTransport;
import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.base.types.SortMode;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.server.auditor.ssh.client.sftp.AbstractSftpController;
import com.jcraft.jsch.SftpProgressMonitor;

import java.util.List;

public final class SftpSession extends TransportSession<FileSystemTransport> {
    private long offset;
    private SessionTransport.StateListener listener = new SessionTransport.StateListener() {
        @Override
        public void onConnected() {
            notifyConnected();
        }

        @Override
        public void onDisconnected() {
            notifyDisconnected();
        }

        @Override
        public void onFail(Exception ex) {
            notifyError(ex);
        }
    };

    public SftpSession(FileSystemTransport transport) {
        super(SessionType.FileSystem, transport);
        this.transport = transport;
        // The listener field is initialized before the constructor body runs, so a non-null
        // listener is registered.
        this.transport.setOnSessionTransportStateChanged(listener);
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    protected void onConnectFailed(Exception e) {
        notifyError(e);
    }

    @Override
    protected void onTransportConnected() {

    }

    @Override
    protected void onTransportDisconnected() {

    }

    public String getCurrentPath() {
        return transport.getCurrentPath();
    }

    /**
     * Returns the transport's home path, not the current path; getCurrentPath gives the current
     * path.
     */
    public String getWorkingDirectory() {
        return transport.getHomePath();
    }

    public String resolvePath(String path) {
        return transport.resolvePath(path);
    }

    /**
     * The transport turns files under path into text ordered by sortMode; the session passes the
     * arguments through unchanged.
     */
    public String listFilesSorted(SortMode sortMode, List<FileModel> files, String path) {
        return ((FileSystemTransport) transport).formatFiles(sortMode, files, path);
    }

    public String copyFile(String fromFile, String prefix, boolean truncate) {
        return transport.copyFile(fromFile, prefix, truncate);
    }

    public String getParentPath(String prefix) {
        return transport.getParentPath(prefix);
    }

    public String renameFile(String srcFile, String dstPath, String prefix) {
        return transport.renameFile(srcFile, dstPath, prefix);
    }

    /**
     * The progress monitor is handed to the transport so it can report transfer progress while
     * copying srcFile to dstPath.
     */
    public String copyFileWithProgress(String srcFile, String dstPath, boolean overwrite, String prefix, SftpProgressMonitor progressMonitor) {
        return transport.copyFileWithProgress(srcFile, dstPath, overwrite, prefix, progressMonitor);
    }

    /**
     * Same pass-through as the copy, with the progress monitor forwarded for the upload.
     */
    public String uploadFileWithProgress(String srcFile, boolean overwrite, String prefix, SftpProgressMonitor progressMonitor) {
        return transport.uploadFileWithProgress(srcFile, overwrite, prefix, progressMonitor);
    }

    public String createFileWithMode(String name, String prefix, int mode) {
        return transport.createFileWithMode(name, prefix, mode);
    }

    /**
     * Size and item counts are computed entirely by the transport over the selected files under
     * path.
     */
    public long calculateSize(String path, List<FileModel> selectedFiles) {
        return ((FileSystemTransport) transport).calculateSize(path, selectedFiles);
    }

    public long countItems(String path, List<FileModel> selectedFiles) {
        return ((FileSystemTransport) transport).countItems(path, selectedFiles);
    }

    /**
     * Listing and filtering both return the transport's list as is; the selected files are
     * forwarded unchanged.
     */
    public List<FileModel> listFiles(String dirTo, List<FileModel> selectedFiles) {
        return ((FileSystemTransport) transport).listFiles(dirTo, selectedFiles);
    }

    public List<FileModel> filterFiles(String path, List<FileModel> selectedFiles) {
        return ((FileSystemTransport) transport).filterFiles(path, selectedFiles);
    }

    /**
     * The callback goes to the transport, which decides when to invoke it.
     */
    public String chooseStorageClass(String src, AbstractSftpController.StorageClassCallback callback) {
        return transport.chooseStorageClass(src, callback);
    }

    /**
     * Like chooseStorageClass, but it also hands the already chosen storage class to the
     * transport.
     */
    public String selectStorageClass(String src, StorageClass result, AbstractSftpController.StorageClassCallback callback) {
        return transport.selectStorageClass(src, result, callback);
    }
}
