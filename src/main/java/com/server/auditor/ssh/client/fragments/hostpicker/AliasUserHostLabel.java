/*
 * Labels a host by its non-empty alias, otherwise by "user@host" when the SSH user is set, or by
 * the bare host address.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import com.server.auditor.ssh.client.models.Host;

public class AliasUserHostLabel implements LabelProvider<Host> {
    @Override
    public String getLabel(Host host) {
        if (!host.getAlias().isEmpty()) {
            return host.getAlias();
        }

        return host.getSafeSshProperties().getUser() != null ? host.getSafeSshProperties().getUser() + "@" + host.getHost() :
                host.getHost();
    }
}
