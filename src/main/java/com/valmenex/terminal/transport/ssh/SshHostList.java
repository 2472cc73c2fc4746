/*
 * Copies the given host list on construction; getHostModels returns the internal list itself, so
 * changes made through it change this object.
 */
package com.valmenex.terminal.transport.ssh;

import java.util.ArrayList;
import java.util.List;

public class SshHostList {
    private List<HostAppModel> hostModels = new ArrayList<>();

    public SshHostList(List<HostAppModel> hostModels) {
        this.hostModels.addAll(hostModels);
    }

    public List<HostAppModel> getHostModels() {
        return hostModels;
    }
}
