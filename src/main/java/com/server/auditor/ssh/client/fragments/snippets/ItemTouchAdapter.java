/*
 * Reorder hook: onItemMove moves an item and returns whether the move was accepted.
 */
package com.server.auditor.ssh.client.fragments.snippets;

interface ItemTouchAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

}
