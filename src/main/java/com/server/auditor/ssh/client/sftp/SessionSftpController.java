/*
 * Binds the base controller to one SftpSession and an optional TerminalSession. The session backs
 * every queued task, and the terminal session receives the paths that openFile sends. Rename,
 * permissions and size counting are queued as SftpTask operations carrying the arguments the base
 * task parses.
 */
package com.server.auditor.ssh.client.sftp;

import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

public class SessionSftpController extends AbstractSftpController {

    private final long connectionId;

    private TerminalSession listener;

    private final Connection connection;

    /**
     * Rejects a null session at once, since every task calls session.isConnected() first;
     * connection is stored without a check.
     */
    SessionSftpController(SftpSession session, long connectionId, Connection connection) {
        super();

        if (session == null) {
            throw new NullPointerException("Sftp Session cannot be null");
        }

        this.session = session;
        this.connectionId = connectionId;
        this.connection = connection;
    }

    /**
     * Adds the terminal session that openFile uses when no session is passed in.
     */
    SessionSftpController(SftpSession session, long connectionId, Connection connection, TerminalSession terminalSession) {
        this(session, connectionId, connection);
        this.listener = terminalSession;
    }

    @Override
    public void refresh() {
        // Re-shows currentDirectory through showPath without listing it again.
        view.showPath(currentDirectory);
    }

    @Override
    public void setPermissions(String path, int permissions) {
        new SftpTask().executeOnExecutor(executor, SftpTask.PERMISSIONS_TASK, path, permissions);
    }

    @Override
    public void rename(String path, String newPath) {
        new SftpTask().executeOnExecutor(executor, SftpTask.RENAME_TASK, path, newPath);
    }

    @Override
    public void calculateSize(String path, List<FileModel> modelsToCount, SizeCallback callback) {
        // The callback is stored before the task is queued, because the COUNT_FILES_TASK branch of
        // onPostExecute reads the shared field.
        sizeCallback = callback;
        new SftpTask(modelsToCount).executeOnExecutor(executor, SftpTask.COUNT_FILES_TASK, path);
    }

    @Override
    public boolean openFile(String path, TerminalSession inactiveSession) {
        // Sends the path as text to the given session first and otherwise to the stored terminal
        // session. It returns false only when neither is present.
        if (inactiveSession != null) {
            inactiveSession.sendString(path);
            return true;
        } else {
            if (listener != null) {
                listener.sendString(path);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCurrentDirectory() {
        // Refreshes the field from the session, so later rename and permissions tasks use the
        // session's actual directory.
        currentDirectory = session.getCurrentPath();
        return currentDirectory;
    }

    @Override
    public void upload(String path, List<FileModel> selectedFiles, String toPath, TransferMonitor mon) {
        new SftpTask(selectedFiles, mon).executeOnExecutor(executor, SftpTask.UPLOAD_FILES_TASK, path, toPath);
    }

    @Override
    public boolean openPath(String path) {
        return openFile(path, null);
    }

    @Override
    public void goHome() {
        if (rootPath == null) {
            new SftpTask().executeOnExecutor(executor, SftpTask.GET_HOME_PATH);
        } else {
            view.showHomePath(rootPath);
        }
    }

    @Override
    public long getConnectionId() {
        return connectionId;
    }

    @Override
    public TerminalSession getListener() {
        return listener;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }


}
