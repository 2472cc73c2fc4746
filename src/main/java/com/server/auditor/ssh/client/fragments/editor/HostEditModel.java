package com.server.auditor.ssh.client.fragments.editor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a host being edited, shared by the editor fragment and its editor layouts.
 */
public class HostEditModel {

    // Local id of the edited host; -1 while the host is new.
    public long groupId = -1L;

    public String title;

    // Address of the host, or the shell path of a local terminal.
    public String identifier;

    // Parent group.
    public GroupDBModel group;

    /**
     * Starts as an empty list rather than null.
     */
    public List<TagDBModel> tags = new ArrayList<>();

    /**
     * A Boolean, so besides true and false it can also be null.
     */
    public Boolean backspaceType;

    public LocalProperties localProperties;

    public ChainingHost chainHosts;
}
