/*
 * Inflates the layout resource id stored under ARG_LAYOUT without attaching it to the container.
 * If there are no arguments or the id is 0, it falls back to the base Fragment, whose plain
 * support version returns no view.
 */
package com.server.auditor.ssh.client.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment that shows the layout named by its "LAYOUT" argument.
 */
public class LayoutFragment extends Fragment {

    public static final String ARG_LAYOUT = "LAYOUT";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layout = getArguments() != null ? getArguments().getInt(ARG_LAYOUT, 0) : 0;
        if (layout == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return inflater.inflate(layout, container, false);
    }
}
