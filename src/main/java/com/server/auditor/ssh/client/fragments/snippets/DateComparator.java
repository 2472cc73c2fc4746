/*
 * Sorts port-knocking items after all other snippets, and within each group puts higher ids first,
 * so newer-numbered items lead.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.Comparator;

public class DateComparator implements Comparator<SnippetItem> {
    @Override
    public int compare(SnippetItem item1, SnippetItem item2) {
        int predicate = 0;
        // Worked cases: if only item2 is port knocking, the result is -1 and item1 comes first; if
        // both are port knocking, the two terms cancel to 0 and the id comparison decides.
        predicate += item2 instanceof PortKnockingItem ? -1 : 0;
        predicate += item1 instanceof PortKnockingItem ? 1 : 0;

        if (predicate == 0) {
            return Long.valueOf(item2.getId()).compareTo(item1.getId());
        }

        return predicate;
    }
}
