/*
 * Converts id lists to and from space-separated strings, and converts host lists to id strings and
 * back through HostsDBAdapter lookups.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;

public class IdListUtils {

    public static String longListToString(ArrayList< Long > list) {
        if(list == null || list.isEmpty()) {
            return "";
        }

        String result = "";

        for(Long id : list) {
            // Every id is followed by a space, so [3, 7] becomes "3 7 ".
            result = result.concat(String.valueOf(id)).concat(" ");
        }

        return result;
    }

    public static ArrayList< Long > parseLongList(String string) {
        if(TextUtils.isEmpty(string)) {
            return new ArrayList< >();
        }

        // split drops the trailing empty token, so "3 7 " parses to [3, 7]; a doubled space yields
        // an empty token, and that or any non-numeric token makes Long.valueOf throw
        // NumberFormatException.
        String[] split = string.split(" ");

        ArrayList< Long > longList = new ArrayList< >();

        for(String idS : split) {
            longList.add(Long.valueOf(idS));
        }

        return longList;
    }

    public static String hostsToIdString(ArrayList< Host > list) {
        if(list == null || list.isEmpty()) {
            return "";
        }

        String result = "";

        for(Host host : list) {
            result = result.concat(String.valueOf(host.getId())).concat(" ");
        }

        return result;
    }

    public static ArrayList< Host > parseHosts(String string) {
        if(TextUtils.isEmpty(string)) {
            // Unlike parseLongList, empty input here returns null rather than an empty list.
            return null;
        }

        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        String[]                                    split           = string.split(" ");
        ArrayList< Host >                           result          = new ArrayList< >();
        Host                                        host            = null;

        for(String idS : split) {
            // Does one database lookup per id and skips ids with no matching host, so the result
            // can be shorter than the input.
            host = hostsDBAdapter.getApplicationModel(Long.parseLong(idS));
            if(host != null) {
                result.add(host);
            }
        }

        return result;
    }
}
