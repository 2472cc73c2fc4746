/*
 * View holder base that caches the row's title TextView, looked up by the platform id text1, and
 * leaves binding to subclasses.
 */
package com.server.auditor.ssh.client.fragments.n;

import android.view.View;
import android.widget.TextView;

public abstract class TitleViewHolder<T> extends BaseViewHolder<T> {

    private TextView titleView;

    public TitleViewHolder(View view) {
        super(view);
        titleView = view.findViewById(android.R.id.text1);
    }

    public TextView getTitleView() {
        return titleView;
    }
}
