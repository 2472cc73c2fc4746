/*
 * Gives the SSH editor with the environment variables section hidden and everything else
 * unchanged.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public class RestrictedSshEditor extends SshEditor {
    public RestrictedSshEditor(Context context, FragmentManager fragmentManager, GroupDBModel model, View editor) {
        super(context, fragmentManager, model, editor);
    }

    @Override
    protected void bindViews(View rootView) {
        // The parent binding must run first because it assigns environmentVariablesEditor.
        super.bindViews(rootView);
        environmentVariablesEditor.setVisibility(View.GONE);
    }
}
