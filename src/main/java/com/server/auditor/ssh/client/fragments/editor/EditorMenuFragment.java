package com.server.auditor.ssh.client.fragments.editor;

import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * Editor whose save action follows {@link #isEmpty()} and whose fields report their changes
 * through {@link #addChangeListeners()}.
 */
public abstract class EditorMenuFragment extends EditorFragment {

    @Override
    public boolean isInputEmpty() {
        // Maps the EditorFragment hooks onto isEmpty and addChangeListeners.
        return isEmpty();
    }

    @Override
    public void bindInput() {
        addChangeListeners();
    }

    protected View wrapWithLayout(View view) {
        // Uses the scrolling layout with background as the wrapper.
        return wrapWithLayout(view, R.layout.base_scroll_fragment_with_bg);
    }

    public abstract boolean isEmpty();

    public abstract void addChangeListeners();
}
