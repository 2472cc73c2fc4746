/*
 * Display side of the controller. SftpTask reports listings, paths, rename, new-directory and
 * status results through it. Bulk delete, download and upload prompts receive a click listener
 * while a worker waits, and null once the task finishes.
 */
package com.server.auditor.ssh.client.sftp;

import android.view.View;

import com.valmenex.terminal.transport.base.files.FileModel;

import java.util.List;

public interface SftpView {

    void showPath(String path);
    
    void showEntries(List<FileModel> files, String message);

    void showDownloadPrompt(String message, String error, View.OnClickListener listener);

    void showUploadPrompt(String message, String error, View.OnClickListener listener);

    void showDeletePrompt(String message, String error, View.OnClickListener listener);

    void setBackEnabled(boolean b);

    void showRename(String path);

    void showNewDirectory(String message);

    void showStatus(String message);

    void showErrorCode(int operation);

    void showHomePath(String path);

}
