package com.server.auditor.ssh.client.iaas.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A server found at a cloud provider, as it is imported: name, address, provider tags and zone.
 */
public class CloudHost {

    private final String name;
    private final String address;
    private final List<String> tags;
    private final String zone;

    /**
     * Name, address and zone are not checked. The DigitalOcean import can pass a null address or
     * zone.
     */
    public CloudHost(String name, String address, List<String> tags, String zone) {
        this.name = name;
        this.address = address;
        // Null tags become an empty list, so getTags() never returns null. A list that is passed
        // in is stored as given, not copied.
        this.tags = tags != null ? tags : new ArrayList<>();
        this.zone = zone;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getZone() {
        return zone;
    }
}
