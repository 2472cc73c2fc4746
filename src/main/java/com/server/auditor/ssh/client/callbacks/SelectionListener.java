/*
 * Reports when a selection mode starts and ends, and decides which list positions may be selected.
 */
package com.server.auditor.ssh.client.callbacks;

public interface SelectionListener {

    void onSelectionStart();

    void onSelectionEnd();

    boolean isItemSelectable(int position);

}
