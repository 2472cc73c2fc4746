/*
 * Drives a file browser over an SftpSession: the file actions each queue an SftpTask on a shared
 * executor, doInBackground does the session work, and onPostExecute hands the outcome to the
 * SftpView. Navigation keeps a list of visited paths with a current index; a new navigation trims
 * the forward entries, and goBack and goForward walk the list through GET_PATH_TASK. Bulk delete,
 * download and upload handle one item at a time. When an item fails, the worker publishes a click
 * listener, the view shows a prompt, and the worker waits on lock until a button sets skip,
 * skip-all, retry or cancel. Subclasses must set session before any task is queued.
 */
package com.server.auditor.ssh.client.sftp;

import android.text.TextUtils;
import android.view.View;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortMode;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import logging.core.Logger2;

public abstract class AbstractSftpController {

    /**
     * Receives every task result, so it must be set with setView before a queued task reports
     * back.
     */
    protected SftpView view;

    /**
     * Directory that the listing, rename, permissions and delete tasks act on. GET_ENTRIES_TASK
     * and GET_PATH_TASK set it from the resolved path, and a failed listing rolls it back to a
     * history entry.
     */
    protected String currentDirectory;

    /**
     * Set by subclasses; doInBackground calls isConnected on it before anything else, so it must
     * be non-null before a task runs.
     */
    protected SftpSession session;

    /**
     * Target of the COUNT_FILES_TASK result. It is one shared field, so a later calculateSize call
     * replaces the callback that an already queued count will report to.
     */
    protected SizeCallback sizeCallback;

    /**
     * Visited directory paths in navigation order. GET_HOME_PATH and SHOW_PATH_TASK seed it when
     * it is empty, GET_ENTRIES_TASK appends to it, and a failed listing in SET_TRANSPORT_TASK
     * removes an entry.
     */
    protected final List<String> history = new ArrayList<String>();

    /**
     * Monitor shared by a worker blocked after a failed item and the prompt's click listener. The
     * worker holds it from the failure check through publishProgress until wait releases it, so a
     * click cannot notify before the wait has begun.
     */
    private final Object lock = new Object();

    /**
     * Sort mode passed to listFilesSorted; it is kept so that reconnect can repeat the listing.
     */
    protected SortMode transport;

    /**
     * Home path cached from the first GET_HOME_PATH result. While it is null, goHome queries the
     * session; afterwards goHome shows this value without running a task.
     */
    protected String rootPath;

    /**
     * Position of the current path in history; starts at 0.
     */
    protected int historyIndex = 0;

    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(10);

    /**
     * One core thread with a queue bounded at ten, so tasks run one after another until ten are
     * waiting. Beyond that, extra threads up to 128 start and run tasks in parallel, and idle
     * extra threads end after one second. Once all 128 threads are busy and the queue is full,
     * ThreadPoolExecutor's default policy rejects new tasks with RejectedExecutionException.
     */
    protected Executor executor = new ThreadPoolExecutor(1, 128, 1, TimeUnit.SECONDS, taskQueue);

    /**
     * The mode is stored before the task is queued because SET_TRANSPORT_TASK reads the field when
     * it lists currentDirectory.
     */
    public void setTransport(SortMode transport) {
        this.transport = transport;
        new SftpTask().executeOnExecutor(executor, SftpTask.SET_TRANSPORT_TASK);
    }

    public void setView(SftpView view) {
        this.view = view;
    }

    public void createDirectory(String path) {
        new SftpTask().executeOnExecutor(executor, SftpTask.CREATE_DIR_TASK, path);
    }

    public abstract void setPermissions(String path, int permissions);

    public abstract void rename(String path, String name);

    public void selectStorageClass(String path, StorageClass oldStorageClass, final StorageClassCallback callback){

    }

    public void chooseStorageClass(String path, final StorageClassCallback callback){

    }

    public interface StorageClassCallback {
        public void onStorageClassSelected(StorageClass selectedStorageClass);
    }

    public abstract void calculateSize(String path, List<FileModel> modelsToCount, SizeCallback callback);

    /**
     * toPath arrives in doInBackground as args[2] and is passed to each copy as its destination.
     */
    public void download(String path, List<FileModel> selectedFiles, String toPath, TransferMonitor mon) {
        new SftpTask(selectedFiles, mon).executeOnExecutor(executor, SftpTask.DOWNLOAD_FILES_TASK, path, toPath);
    }

    /**
     * Acts on currentDirectory as it is at call time, not as it is when the task runs.
     */
    public void delete(List<FileModel> selectedFiles) {
        new SftpTask(selectedFiles).executeOnExecutor(executor, SftpTask.DELETE_TASK, currentDirectory);
    }

    public abstract boolean openFile(String path, TerminalSession inactiveSession);

    public abstract String getCurrentDirectory();

    public void upload(String path, List<FileModel> selectedFiles, String toPath, TransferMonitor mon) {
        new SftpTask(selectedFiles, mon).executeOnExecutor(executor, SftpTask.UPLOAD_FILES_TASK, path, toPath);
    }

    public boolean openPath(String path) {
        return openFile(path, null);
    }

    public void goHome() {
        if (rootPath == null) {
            new SftpTask().executeOnExecutor(executor, SftpTask.GET_HOME_PATH);
        } else {
            view.showHomePath(rootPath);
        }
    }

    /**
     * GET_ENTRIES_TASK resolves the path, makes it current and records it in history. A path that
     * does not resolve leaves both the directory and the history unchanged.
     */
    public void changeDirectory(String file) {
        new SftpTask().executeOnExecutor(executor, SftpTask.GET_ENTRIES_TASK, file);
    }

    public String getTitle() {
        return null;
    }

    /**
     * Used by goBack and goForward. GET_PATH_TASK switches to the path just as GET_ENTRIES_TASK
     * does, but it leaves history alone and only toggles the back button.
     */
    protected void setCurrentPath(String path) {
        new SftpTask().executeOnExecutor(executor, SftpTask.GET_PATH_TASK, path);
    }

    public abstract long getConnectionId();

    public abstract TerminalSession getListener();

    /**
     * Repeats the last listing with the stored sort mode; it does nothing until setTransport has
     * been called once.
     */
    public void reconnect() {
        if (transport != null) {
            setTransport(transport);
        }
    }

    /**
     * Each task carries one operation. The code in args[0] selects the work in doInBackground, and
     * the same operation field, possibly replaced by ERROR, selects how onPostExecute and
     * onProgressUpdate report to the view. The constructors attach the selected models and the
     * transfer monitor that the bulk operations use.
     */
    public class SftpTask extends SftpAsyncTask<Object, Object, Object> {

        /**
         * Operation codes passed as args[0]. They are not contiguous, and the first switch in
         * doInBackground decides which of them read a path from args[1].
         */
        public static final int GET_ENTRIES_TASK = 0;

        public static final int GET_PATH_TASK = 1;

        public static final int SET_TRANSPORT_TASK = 2;

        public static final int SHOW_PATH_TASK = 3;

        public static final int GET_HOME_PATH = 13;

        public static final int CREATE_DIR_TASK = 6;

        public static final int RENAME_TASK = 7;

        public static final int DOWNLOAD_FILES_TASK = 9;

        public static final int DELETE_TASK = 12;

        public static final int COUNT_FILES_TASK = 15;

        public static final int PERMISSIONS_TASK = 14;

        public static final int UPLOAD_FILES_TASK = 11;

        /**
         * Replaces operation when the session is disconnected, so that onPostExecute takes the
         * error branch.
         */
        public static final int ERROR = 66;

        public static final int UPLOAD_FILE_TASK = 17;

        public static final int DOWNLOAD_FILE_TASK = 16;

        private int operation;

        /**
         * Error text from the last session call in a listing or bulk loop; an empty value means
         * success. onProgressUpdate shows it in the prompt.
         */
        private String result = "";

        /**
         * Full path of the item that failed, shown in the prompt next to result.
         */
        private String currentPath = "";

        private TransferMonitor monitor;

        private List<FileModel> models;

        /**
         * The click listener sets these flags while holding lock, and the worker reads them after
         * it wakes. resetFlags clears every flag except skipAll before each item, so skip-all
         * lasts for the rest of the task.
         */
        private boolean skipped = false;

        private boolean skipAll = false;

        private boolean retry = false;

        private boolean cancelled = false;

        public SftpTask() {
            super();
        }

        public SftpTask(List<FileModel> models) {
            this();
            this.models = models;
        }

        public SftpTask(List<FileModel> models, TransferMonitor mon) {
            this(models);
            this.monitor = mon;
        }

        /**
         * Each of the four buttons sets one flag and wakes the waiting worker. Any other view id
         * is ignored and leaves the worker waiting.
         */
        private View.OnClickListener createClickListener() {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    synchronized (lock) {
                        switch (v.getId()) {
                            case R.id.btnSkip:
                                skipped = true;
                                lock.notifyAll();
                                break;
                            case R.id.btnSkipAll:
                                skipAll = true;
                                lock.notifyAll();
                                break;
                            case R.id.btnRetry:
                                retry = true;
                                lock.notifyAll();
                                break;
                            case R.id.btnCancel:
                                cancelled = true;
                                lock.notifyAll();
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
        }

        /**
         * Clears the previous prompt's choice so it does not carry over to the next item. skipAll
         * is not cleared here.
         */
        private void resetFlags() {
            skipped = false;
            retry = false;
            cancelled = false;
        }

        @Override
        protected Object doInBackground(Object... args) {
            // args[0] holds the Integer operation code. For path operations, args[1] is the path
            // and an optional args[2] is a second string, either the destination or the new name.
            // PERMISSIONS_TASK instead takes an Integer mode in args[2].
            operation = (Integer) args[0];
            String path = "";
            String fileName = "";
            int permissions = 0;
            switch (operation) {
                case GET_ENTRIES_TASK:
                case GET_PATH_TASK:
                case DELETE_TASK:
                case CREATE_DIR_TASK:
                case RENAME_TASK:
                case DOWNLOAD_FILES_TASK:
                case UPLOAD_FILES_TASK:
                case COUNT_FILES_TASK:
                    path = (String) args[1];
                    if (args.length > 2) {
                        fileName = (String) args[2];
                    }
                    break;
                case PERMISSIONS_TASK:
                    path = (String) args[1];
                    permissions = (Integer) args[2];
                    break;
                default:
                    break;
            }

            // The check comes after parsing, so a disconnected session reaches onPostExecute as
            // the ERROR case whatever operation was requested.
            if (!session.isConnected()) {
                operation = ERROR;
                return false;
            }

            switch (operation) {
                case GET_ENTRIES_TASK:
                case GET_PATH_TASK:
                    // A null or empty resolved path returns null. onPostExecute treats that as no
                    // change for GET_ENTRIES_TASK and as back disabled for GET_PATH_TASK.
                    String resolvedPath = session.resolvePath(path);
                    if (!TextUtils.isEmpty(resolvedPath)) {
                        currentDirectory = resolvedPath;
                    } else {
                        return null;
                    }
                    // falls through to return the current path
                case SHOW_PATH_TASK:
                    return session.getCurrentPath();
                case SET_TRANSPORT_TASK:
                    ArrayList<FileModel> entries = new ArrayList<FileModel>();
                    // An empty result string means the listing succeeded; otherwise the string
                    // carries the error text that onPostExecute passes to showEntries.
                    result = session.listFilesSorted(transport, entries, currentDirectory);
                    if (TextUtils.isEmpty(result)) {
                        return entries;
                    }
                    // listing failed: step back to the previous history entry
                    historyIndex = historyIndex > 1 ? historyIndex - 1 : 0;
                    // Example: history [/a, /b] at index 1 gives index 0. The session returns to
                    // /a, currentDirectory becomes /a, and the entry at min(1, 1) is removed,
                    // leaving [/a].
                    session.resolvePath(history.get(historyIndex));
                    currentDirectory = history.get(historyIndex);
                    history.remove(Math.min(historyIndex + 1, history.size() - 1));
                    return entries;
                case DELETE_TASK:
                    // Items are tried one at a time. A failure while skipAll is unset publishes
                    // the listener and blocks until a button is pressed.
                    View.OnClickListener listener = createClickListener();
                    models = session.listFiles(path, models);
                    Collections.reverse(models);
                    for (FileModel m : models) {
                        Logger2.debug("Delete Models %s", m.getName());
                    }
                    // count is fixed before the loop, and retry works by decrementing i.
                    int count = models.size();
                    for (int i = 0; i < count; i++) {
                        resetFlags();
                        FileModel file = models.get(i);
                        result = session.copyFile(path, file.getName(), file.isDirectory());
                        synchronized (AbstractSftpController.this.lock) {
                            // Once skipAll is set, later failures no longer prompt and are passed
                            // over.
                            if (!TextUtils.isEmpty(result) && !skipAll) {
                                currentPath = String.format("%s/%s", session.getCurrentPath(), file.getName());
                                publishProgress(listener);
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }

                        // Skip and skip-all move on to the next item even if retry or cancel was
                        // also set. A wake with no flag set, as after an interrupt, does the same.
                        if (!skipped && !skipAll) {
                            if (retry) {
                                // Undoes the coming increment so the same item runs again with
                                // fresh flags. Example: a failure at i = 2 followed by Retry sets
                                // i to 1, and the loop increments it back to 2.
                                i--;
                            } else if (cancelled) {
                                return "";
                            }
                        }
                    }
                    return "";
                case DOWNLOAD_FILES_TASK:
                    // The total is set on the monitor before any copy starts, so progress has a
                    // size to measure against.
                    long size = session.countItems(path, models);
                    monitor.setTotalSize(size);
                    models = session.listFiles(path, models);
                    for (FileModel m : models) {
                        Logger2.debug("Copy to local %s", m.getName());
                    }
                    listener = createClickListener();
                    for (int i = 0; i < models.size() && monitor.isCancelled(); i++) {
                        resetFlags();
                        FileModel file = models.get(i);
                        result = session.copyFileWithProgress(path, file.getName(), file.isDirectory(), fileName, monitor);
                        synchronized (AbstractSftpController.this.lock) {
                            if (!TextUtils.isEmpty(result) && !skipAll) {
                                currentPath = String.format("%s/%s", session.getCurrentPath(), file.getName());
                                publishProgress(listener);
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }

                        if (!skipped && !skipAll) {
                            if (retry) {
                                i--;
                            } else if (cancelled) {
                                // Cancel leaves the loop instead of returning, so the logging
                                // below still runs.
                                break;
                            }
                        }
                    }
                    for (FileModel m : models) {
                        Logger2.debug("Copy file %s", m.getName());
                    }
                    return "";
                case UPLOAD_FILES_TASK:
                    // Follows the download flow, but the total comes from calculateSize and the
                    // list from filterFiles.
                    size = session.calculateSize(path, models);
                    monitor.setTotalSize(size);
                    models = session.filterFiles(path, models);
                    listener = createClickListener();
                    for (FileModel m : models) {
                        Logger2.debug("Copy from local %s", m.getName());
                    }
                    for (int i = 0; i < models.size() && monitor.isCancelled(); i++) {
                        resetFlags();
                        FileModel file = models.get(i);
                        String parent;
                        // The parent is the destination joined with the item's directory prefix,
                        // trailing slash included. Example: fileName /remote and file docs/a.txt
                        // give index 4 and parent /remote/docs/. For a.txt the index is -1, so the
                        // parent is /remote/. A directory named docs gives /remote/docs.
                        if (!file.isDirectory()) {
                            int index = file.getName().lastIndexOf("/");
                            parent = String.format("%s/%s", fileName,
                                    file.getName().substring(0, index + 1));
                        } else {
                            parent = String.format("%s/%s", fileName, file.getName());
                        }
                        // The source is path joined with the item's name, and a failure records
                        // the same joined path in currentPath for the prompt.
                        result = session.uploadFileWithProgress(String.format("%s/%s", path, file.getName()),
                                file.isDirectory(), parent, monitor);
                        synchronized (AbstractSftpController.this.lock) {
                            if (!TextUtils.isEmpty(result) && !skipAll) {
                                currentPath = String.format("%s/%s", path, file.getName());
                                publishProgress(listener);
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }

                        if (!skipped && !skipAll) {
                            if (retry) {
                                i--;
                            } else if (cancelled) {
                                return "";
                            }
                        }
                    }

                    return "";
                case CREATE_DIR_TASK:
                    return session.getParentPath(path);
                case RENAME_TASK:
                    // Passes currentDirectory and the two strings given to rename; the returned
                    // string goes to showRename.
                    return session.renameFile(currentDirectory, path, fileName);
                case GET_HOME_PATH:
                    return session.getWorkingDirectory();
                case COUNT_FILES_TASK:
                    // The long count is boxed here and unboxed in onPostExecute for sizeCallback.
                    return session.countItems(path, models);
                case PERMISSIONS_TASK:
                    // Passes currentDirectory, path and the Integer mode from args[2] to the
                    // session; the returned string is shown with showStatus.
                    return session.createFileWithMode(currentDirectory, path, permissions);
                case DOWNLOAD_FILE_TASK:
                case UPLOAD_FILE_TASK:
                    return "";
                default:
                    return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            switch (operation) {
                case GET_ENTRIES_TASK:
                    String newPath = (String) result;
                    if (result == null) {
                        return;
                    }
                    // Navigating after going back discards the forward entries. Example: history
                    // [/a, /b, /c] at index 0; the loop removes two entries, leaving [/a], the
                    // index becomes 1, and the new path is appended, giving [/a, /d].
                    if (historyIndex != history.size() - 1) {
                        int size = history.size();
                        int index = historyIndex;
                        // drop the forward history past the current entry
                        while (++index < size) {
                            history.remove(history.size() - 1);
                        }
                    }
                    historyIndex++;
                    // The path is appended only when it differs from the last entry, but the index
                    // above is incremented either way.
                    if (history.size() == 0 || !history.get(history.size() - 1).equals(newPath)) {
                        history.add(newPath);
                    }
                    view.setBackEnabled(!TextUtils.isEmpty(newPath));
                    break;
                case GET_PATH_TASK:
                    view.setBackEnabled(!TextUtils.isEmpty((String) result));
                    break;
                case SET_TRANSPORT_TASK:
                    // this.result is the listing's error text; the parameter result, which shadows
                    // it, holds the entry list.
                    view.showEntries((List<FileModel>) result, this.result);
                    break;
                case SHOW_PATH_TASK:
                case GET_HOME_PATH:
                    String path = (String) result;
                    // Seeds history with the first path shown, so back navigation has a starting
                    // point.
                    if (history.size() == 0) {
                        history.add(path);
                    }
                    if (operation == SHOW_PATH_TASK) {
                        view.showPath(path);
                    } else {
                        rootPath = path;
                        view.showHomePath(path);
                    }
                    break;
                case RENAME_TASK:
                    view.showRename((String) result);
                    break;
                case DELETE_TASK:
                    view.showDeletePrompt("", (String) result, null);
                    break;
                case DOWNLOAD_FILES_TASK:
                    view.showDownloadPrompt("", (String) result, null);
                    break;
                case UPLOAD_FILES_TASK:
                    view.showUploadPrompt("", (String) result, null);
                    break;
                case CREATE_DIR_TASK:
                    view.showNewDirectory((String) result);
                    break;
                case PERMISSIONS_TASK:
                    view.showStatus((String) result);
                    break;
                case COUNT_FILES_TASK:
                    sizeCallback.onSizeReceived((Long) result);
                    break;
                case ERROR:
                    // Because operation was replaced, the view receives the ERROR code itself.
                    view.showErrorCode(operation);
                    break;
                default:
                    break;
            }

        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // values[0] is the listener published by the worker. The result field supplies the
            // error text and currentPath the failed item.
            View.OnClickListener listener = (View.OnClickListener) values[0];
            switch (operation) {
                case DOWNLOAD_FILES_TASK:
                    view.showDownloadPrompt(result, currentPath, listener);
                    break;
                case UPLOAD_FILES_TASK:
                    view.showUploadPrompt(result, currentPath, listener);
                    break;
                case DELETE_TASK:
                    view.showDeletePrompt(result, currentPath, listener);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * True while entries exist after the current index; for example, index 0 of [/a, /b].
     */
    public boolean canGoForward() {
        return historyIndex < history.size() - 1;
    }

    public boolean canGoBack() {
        return historyIndex > 0 && history.size() > 0;
    }

    /**
     * Moves the index before loading the entry. Callers check canGoForward first, because
     * history.get throws IndexOutOfBoundsException past the end.
     */
    public void goForward() {
        historyIndex = historyIndex + 1;
        setCurrentPath(history.get(historyIndex));
    }

    public void goBack() {
        // Decrements the index, then clamps it to the last valid index. Example: index 4 with
        // three entries becomes 3, then 2. Starting from 0 gives -1, for which history.get throws,
        // so callers check canGoBack.
        historyIndex = --historyIndex;
        if (historyIndex >= history.size()) {
            historyIndex = history.size() - 1;
        }
        setCurrentPath(history.get(historyIndex));
    }

    public abstract void refresh();

    public Connection getConnection() {
        return null;
    }
}
