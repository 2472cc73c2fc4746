/*
 * Labels a host by its host address alone, ignoring alias and user.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import com.server.auditor.ssh.client.models.Host;

public class HostnameLabel implements LabelProvider<Host> {
    @Override
    public String getLabel(Host host) {
        return host.getHost();
    }
}
