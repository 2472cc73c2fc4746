package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a list row hand its holder over to start a drag.
 */
interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
