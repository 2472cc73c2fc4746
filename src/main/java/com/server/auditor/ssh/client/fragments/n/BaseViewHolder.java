/*
 * Recycler view holder base whose subclasses draw one item of type T, given whether selection mode
 * is active.
 */
package com.server.auditor.ssh.client.fragments.n;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item, boolean selectMode);
}
