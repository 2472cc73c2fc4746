/*
 * Callbacks for sort-mode changes, entry selection, download and upload requests, and file
 * opening, each given the affected value.
 */
package com.server.auditor.ssh.client.sftp;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortMode;

public interface SftpSessionListener {

    void onTransportChanged(SortMode transport);

    void onEntrySelected(FileModel selectedEntry);

    void onDownloadRequested(String path);

    void onUploadRequested(String path);

    void onFileOpened(String path);
}
