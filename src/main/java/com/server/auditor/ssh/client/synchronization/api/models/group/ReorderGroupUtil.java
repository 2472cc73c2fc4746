/*
 * Sorts groups so that each parent comes before its children, moving out on each pass the groups
 * whose parent is no longer in the list.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReorderGroupUtil<T extends IParentGroup> {

    private boolean isContainsParent(T currentGroup, List<T> groupWithParents) {
        for (T el : groupWithParents) {
            if (currentGroup.parentGroupId().equals(el.currentId())) {
                return true;
            }
        }
        return false;
    }

    // Reorders the list in place so that every parent group comes before its children.
    public void reorderGroupList(List<T> groups) {
        // Collects groups in the order they are released; they are copied back once the input list
        // is empty.
        List<T> grChild = new ArrayList<>();
        while (!groups.isEmpty()) {

            Iterator<T> iterator = groups.iterator();
            while (iterator.hasNext()) {
                T gr = iterator.next();

                // A parent id that matches no remaining group counts as a root. For example, with
                // B (parent A) listed before A (no parent), pass one skips B and moves A, and pass
                // two moves B.
                if (gr.parentGroupId() != null && isContainsParent(gr, groups)) {
                    continue;
                }

                grChild.add(gr);
                iterator.remove();
            }
        }
        groups.addAll(grChild);
    }
}
