/*
 * Base fragment that wraps its content in the scrolling layout, using the default top margin.
 */
package com.server.auditor.ssh.client.fragments.layout;

import android.view.View;

import com.server.auditor.ssh.client.R;

public abstract class BaseScrollFragment extends BaseLayoutFragment {

    protected View wrapContent(View dataView) {
        return wrapWithLayout(dataView, R.layout.base_scroll_fragment);
    }

}
