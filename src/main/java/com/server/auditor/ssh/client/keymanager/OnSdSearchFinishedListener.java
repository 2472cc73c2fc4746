/*
 * Callback that receives the absolute paths found by a storage key search.
 */
package com.server.auditor.ssh.client.keymanager;

import java.util.List;

public interface OnSdSearchFinishedListener {
    void onSearchFinished(List<String> paths);
}
