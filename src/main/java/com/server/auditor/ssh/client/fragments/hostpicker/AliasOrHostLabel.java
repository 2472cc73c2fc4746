/*
 * Labels a host by its alias, falling back to the host address when the alias is null or empty.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

public class AliasOrHostLabel implements LabelProvider<Host> {
    @Override
    public String getLabel(Host host) {
        String label = host.getAlias();
        if (TextUtils.isEmpty(label)) {
            label = host.getHost();
        }
        return label;
    }
}
