/*
 * Orders groups by database id, smallest first, so id 3 sorts before id 7; titles play no part.
 */
package com.server.auditor.ssh.client.adapters.common.comparators;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

public class GroupDateComparator implements Comparator<GroupDBModel> {
    @Override
    public int compare(GroupDBModel lhs, GroupDBModel rhs) {
        return Long.valueOf(lhs.getIdInDatabase())
                .compareTo(rhs.getIdInDatabase());
    }
}
