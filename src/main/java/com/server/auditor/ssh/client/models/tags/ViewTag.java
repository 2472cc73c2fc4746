package com.server.auditor.ssh.client.models.tags;

/**
 * Tag of a group path item view: the local id of the group it opens, null for the root.
 */
public class ViewTag {
    public Long groupId;
}
