/*
 * Sorts host and group lists in place with a comparator chosen by the sort type stored in shared
 * preferences. The preference is read on every call, so a change applies to the next sort without
 * any reset. Two static maps, filled once at class load, pair each sort type with a host or group
 * comparator.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.adapters.common.comparators.GroupDateComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.GroupNameComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostAddressComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostNameComparator;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.sort.SortType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupSortHelper {
    public static final SortType defaultSortType = SortType.ByName;

    private static final Map<SortType, Comparator<Host>> hostComparators;
    static {
        hostComparators = new HashMap<>();
        hostComparators.put(SortType.ByName, new HostNameComparator());
        hostComparators.put(SortType.ByDate, new HostAddressComparator());
    }

    @NonNull
    public static Comparator<Host> getHostComparator() {
        // Only ByName and ByDate have entries, so the lookup depends on getSortType returning one
        // of them.
        return hostComparators.get(getSortType());
    }

    public static void sortHosts(List<Host> hosts) {
        Collections.sort(hosts, getHostComparator());
    }

    private static final Map<SortType, Comparator<GroupDBModel>> groupComparators;
    static {
        groupComparators = new HashMap<>();
        groupComparators.put(SortType.ByName, new GroupNameComparator());
        groupComparators.put(SortType.ByDate, new GroupDateComparator());
    }

    @NonNull
    public static Comparator<GroupDBModel> getGroupComparator() {
        return groupComparators.get(getSortType());
    }

    public static void sortGroups(List<GroupDBModel> groups) {
        Collections.sort(groups, getGroupComparator());
    }

    @NonNull
    public static SortType getSortType() {
        // The stored name defaults to ByName when the key is missing. valueOf throws
        // IllegalArgumentException for a string that is not a SortType constant name.
        return SortType.valueOf(AdapterRegistry.getInstance().getSharedPreferences().getString("hosts_sort_type", defaultSortType.name()));
    }
}
