/*
 * Orders hosts by their interaction date string. Dated hosts come before undated ones, and dated
 * hosts sort in descending string order. Equal dates, or two undated hosts, fall back to ascending
 * id.
 */
package com.server.auditor.ssh.client.adapters.common.comparators;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public class HostAddressComparator implements Comparator<Host> {
    @Override
    public int compare(Host lhs, Host rhs) {
        String lhsInteractionDate = lhs.getInteractionDate();
        String rhsInteractionDate = rhs.getInteractionDate();

        boolean l = TextUtils.isEmpty(lhsInteractionDate);
        boolean r = TextUtils.isEmpty(rhsInteractionDate);

        if (l && r) {
            return Long.valueOf(lhs.getId()).compareTo(rhs.getId());
        } else if (!l && !r) {
            if (rhsInteractionDate.equals(lhsInteractionDate)) {
                return Long.valueOf(lhs.getId()).compareTo(rhs.getId());
            }
            // The operands are swapped to sort descending, so date "2" comes before "1".
            return rhsInteractionDate.compareTo(lhsInteractionDate);
        } else {
            // Only one side is empty here; an empty left side returns 1, which puts undated hosts
            // last.
            if (l)
                return 1;
            return -1;
        }
    }
}
