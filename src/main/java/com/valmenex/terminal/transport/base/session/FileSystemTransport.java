/*
 * Abstract transport for file-browsing sessions, fixed to the FileSystem session type. It declares
 * the path, listing, sizing, copy, upload, rename and storage-class operations that concrete file
 * transports implement, and lets callers attach a StateListener that the base notify methods call
 * on connect, disconnect and failure. Connection handling and logging come from SessionTransport.
 */
package com.valmenex.terminal.transport.base.session;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortMode;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.AbstractSftpController;

import java.util.List;

public abstract class FileSystemTransport extends SessionTransport {

    protected FileSystemTransport() {
        super(SessionType.FileSystem);
    }

    /**
     * Replaces any earlier listener; passing null turns off state notifications, since the notify
     * methods skip a null listener.
     */
    public final void setOnSessionTransportStateChanged(StateListener stateListener) {
        mOnSessionTransportStateChanged = stateListener;
    }

    public abstract String getCurrentPath();

    public abstract long calculateSize(String path, List<FileModel> selectPaths);

    public abstract String formatFiles(SortMode sortMode, List<FileModel> sftpFiles, String currentPath);

    public abstract String resolvePath(String path);

    public abstract String selectStorageClass(String storageClass, StorageClass currentStorageClass, AbstractSftpController.StorageClassCallback callback);

    public abstract String chooseStorageClass(String currentStorageClass, AbstractSftpController.StorageClassCallback callback);

    public abstract String createFileWithMode(String path, String name, int mode);

    public abstract String renameFile(String path, String filename, String name);

    public abstract String copyFile(String remotePath, String passphrase, boolean isCreate);

    public abstract String copyFileWithProgress(String currentPath, String path, boolean asWell, String asWellName, SftpProgressMonitor progress);

    public abstract String uploadFileWithProgress(String path, boolean asWellName, String asWell, SftpProgressMonitor progress);

    public abstract long countItems(String parent, List<FileModel> files);

    public abstract String getHomePath();

    public abstract String getParentPath(String path);

    /**
     * Takes a list as well as a path; implementations decide whether they fill it, return it or
     * return a new one.
     */
    public abstract List<FileModel> listFiles(String path, List<FileModel> files);

    public abstract List<FileModel> filterFiles(String filterDescendants, List<FileModel> files);
}
