package com.server.auditor.ssh.client.ssh.terminal.panel;

/**
 * Receives the adapter position; the returned value tells Android whether the long click was
 * consumed.
 */
public interface ItemLongClickListener {
    boolean onLongClick(int position);
}
