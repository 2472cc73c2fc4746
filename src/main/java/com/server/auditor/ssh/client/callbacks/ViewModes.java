/*
 * Holds the enum that chooses between list and grid display of items.
 */
package com.server.auditor.ssh.client.callbacks;

public interface ViewModes {

    enum ViewMode {
        LIST_MODE,
        GRID_MODE
    }

}
