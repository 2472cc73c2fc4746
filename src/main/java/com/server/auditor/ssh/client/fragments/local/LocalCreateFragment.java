/*
 * Local-shell editor screen for creating a host. A non-null parent group id is put under
 * "group_id", which the base onCreate uses to preselect the group; with null, no arguments are
 * set.
 */
package com.server.auditor.ssh.client.fragments.local;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.local.base.BaseLocalFragment;

public class LocalCreateFragment extends BaseLocalFragment {
    public static LocalCreateFragment newInstance(Long parentGroupId) {
        LocalCreateFragment localCreateFragment = new LocalCreateFragment();
        if (parentGroupId != null) {
            Bundle arguments = new Bundle();
            arguments.putLong("group_id", parentGroupId);
            localCreateFragment.setArguments(arguments);
        }
        return localCreateFragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.create_new_local;
    }
}
