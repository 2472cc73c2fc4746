/*
 * Builds a host editor screen for creating a host. An optional parent group id is stored under
 * "group_id" in the arguments only when it is non-null. The saved-host callback is empty, so
 * saving triggers nothing extra here.
 */
package com.server.auditor.ssh.client.fragments.host;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connections.editor.HostEditFragment;

public class HostCreateFragment extends HostEditFragment {

    public static HostCreateFragment newInstance(Long parentGroupId) {
        HostCreateFragment hostCreateFragment = new HostCreateFragment();
        if (parentGroupId != null) {
            Bundle groupBundle = new Bundle();
            groupBundle.putLong("group_id", parentGroupId);
            hostCreateFragment.setArguments(groupBundle);
        }
        return hostCreateFragment;
    }

    @Override
    protected void onHostSaved(long hostId) {
    }

    @Override
    public int getTitleResId() {
        return R.string.new_host_menu_item;
    }
}
