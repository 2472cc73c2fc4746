/*
 * Plain recycler view holder with no extra state, used by ShortcutsAdapter for both key and
 * divider rows.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ShortcutViewHolder extends RecyclerView.ViewHolder {
    public ShortcutViewHolder(View itemView) {
        super(itemView);
    }
}
