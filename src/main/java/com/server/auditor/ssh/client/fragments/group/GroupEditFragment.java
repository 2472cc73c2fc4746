/*
 * Builds a group editor screen for changing an existing group, passing its id under
 * "edit_group_model_id" in the arguments. The id must not be null, because putLong unboxes it and
 * would throw.
 */
package com.server.auditor.ssh.client.fragments.group;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editor.GroupEditorFragment;

public class GroupEditFragment extends GroupEditorFragment {
    public static GroupEditFragment newInstance(Long groupId) {
        GroupEditFragment fragment = new GroupEditFragment();
        Bundle args = new Bundle();
        args.putLong("edit_group_model_id", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_group_fragment;
    }
}
