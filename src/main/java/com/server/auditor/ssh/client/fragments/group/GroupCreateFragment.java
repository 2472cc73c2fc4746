/*
 * Builds a group editor screen for creating a group, titled with the create_new_group string. A
 * non-null parent group id goes into the arguments under "group_id"; with null, no arguments
 * bundle is set at all.
 */
package com.server.auditor.ssh.client.fragments.group;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editor.GroupEditorFragment;

public class GroupCreateFragment extends GroupEditorFragment {
    public static GroupCreateFragment newInstance(@Nullable Long parentGroupId) {
        GroupCreateFragment groupCreateFragment = new GroupCreateFragment();
        if (parentGroupId != null) {
            Bundle arguments = new Bundle();
            arguments.putLong("group_id", parentGroupId);
            groupCreateFragment.setArguments(arguments);
        }
        return groupCreateFragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.create_new_group;
    }
}
