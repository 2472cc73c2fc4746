/*
 * Wraps one group database model in a final, publicly readable field.
 */
package com.server.auditor.ssh.client.fragments.group;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public final class GroupWrapper {
    public final GroupDBModel group;

    public GroupWrapper(GroupDBModel group) {
        this.group = group;
    }
}
