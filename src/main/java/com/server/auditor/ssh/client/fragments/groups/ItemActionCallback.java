/*
 * Receives click, long-click and selection events for list rows by adapter position, each together
 * with an ItemCheckListener.
 */
package com.server.auditor.ssh.client.fragments.groups;

public interface ItemActionCallback {
    void onClick(int position, ItemCheckListener checkListener);
    boolean onItemLongClick(int position, ItemCheckListener checkListener);
    boolean onItemSelect(int position, ItemCheckListener checkListener);
}
