/*
 * Callback handed a recycler view holder to act on.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v7.widget.RecyclerView;

interface ViewHolderCallback {
    void onViewHolderAction(RecyclerView.ViewHolder holder);
}
