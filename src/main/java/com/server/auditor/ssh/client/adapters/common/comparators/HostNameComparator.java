/*
 * Orders hosts by label, ignoring case: the alias when set, otherwise the host field, so alias
 * "db" sorts before host "web".
 */
package com.server.auditor.ssh.client.adapters.common.comparators;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public class HostNameComparator implements Comparator<Host> {
    @Override
    public int compare(Host lhs, Host rhs) {
        String lhsAlias = lhs.getAlias();
        String rhsAlias = rhs.getAlias();

        String lLabel;
        String rLabel;

        // TextUtils.isEmpty treats a null and an empty alias alike, so both fall back to the host
        // field.
        if (TextUtils.isEmpty(lhsAlias)) {
            lLabel = lhs.getHost();
        } else {
            lLabel = lhsAlias;
        }

        if (TextUtils.isEmpty(rhsAlias)) {
            rLabel = rhs.getHost();
        } else {
            rLabel = rhsAlias;
        }

        return lLabel.compareToIgnoreCase(rLabel);
    }
}
