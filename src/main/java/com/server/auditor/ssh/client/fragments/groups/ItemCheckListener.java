/*
 * Callback reporting that an item's checked state changed, with the item's id.
 */
package com.server.auditor.ssh.client.fragments.groups;

public interface ItemCheckListener {
    void onSelectionChanged(boolean checked, long changedItemId);
}
