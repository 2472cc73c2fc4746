/*
 * Row holder whose title and checkbox fields are assigned by SnippetHistoryAdapter right after
 * construction.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

class SnippetViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    CheckBox checkBox;

    SnippetViewHolder(View itemView) {
        super(itemView);
    }
}
