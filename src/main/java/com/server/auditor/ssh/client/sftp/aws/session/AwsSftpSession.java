/*
 * Adapts an S3-backed SftpSession to the controller interface used by the file browser. Path and
 * storage-class calls go straight to the session. Size calculation and renaming run as SftpTask
 * jobs on the inherited executor, selected by a numeric operation code. Connection id, listener,
 * openFile and permissions get fixed answers or no action.
 */
package com.server.auditor.ssh.client.sftp.aws.session;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.server.auditor.ssh.client.sftp.AbstractSftpController;
import com.server.auditor.ssh.client.sftp.SizeCallback;

import java.util.List;

public class AwsSftpSession extends AbstractSftpController {
    /**
     * The root path given to the constructor, returned unchanged as the title.
     */
    private String rootPath2;

    public AwsSftpSession(SftpSession session, String rootPath) {
        this.session = session;
        this.rootPath2 = rootPath;
    }

    @Override
    public long getConnectionId() {return 0;}

    @Override
    public String getCurrentDirectory() {
        // Each call overwrites the inherited cached path with the session's current one.
        currentDirectory = session.getCurrentPath();
        return currentDirectory;
    }

    @Override
    public TerminalSession getListener() {
        return null;
    }

    @Override
    public boolean openFile(String filename, TerminalSession listener) {return false;}

    @Override
    public void calculateSize(String path, List<FileModel> selectedFiles, SizeCallback callback) {
        // The callback is stored in a shared field before the task starts, so a second call
        // overwrites the first call's callback.
        sizeCallback = callback;
        // 15: size calculation task
        new SftpTask(selectedFiles).executeOnExecutor(executor, 15, path);
    }

    @Override
    public void rename(String oldName, String newName) {
        // 7: rename task
        new SftpTask().executeOnExecutor(executor, 7, oldName, newName);
    }

    @Override
    public void setPermissions(String file, int permissions) {
        //not realise
    }

    @Override
    public void selectStorageClass(String filename, StorageClass storageClass, StorageClassCallback callback) {
        session.selectStorageClass(filename, storageClass, callback);
    }

    @Override
    public void chooseStorageClass(String filename, StorageClassCallback callback) {
        session.chooseStorageClass(filename, callback);
    }


    @Override
    public void refresh() {
        // This does not query the session. It only redisplays the path cached by the last
        // getCurrentDirectory call.
        view.showPath(currentDirectory);
    }

    @Override
    public String getTitle() {
        return rootPath2;
    }
}
