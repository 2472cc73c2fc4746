/*
 * Builds the DNS-SD service types to look up on the local network and hands the search to
 * NsdServiceDiscovery. Besides three built-in types, extra types are parsed once at construction
 * from the "dns_sd_services" preference. findLanHosts merges both sets into a deque before calling
 * searchServiceTypes, and stop cancels the running search on the same finder.
 */
package com.server.auditor.ssh.client.fragments.nsd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class LanHostsFinder {

    /**
     * Searched in this order, because the discovery runs one type after another.
     */
    private final static List<String> SERVICE_TYPES = new ArrayList<>();

    static {
        SERVICE_TYPES.add("_ssh._tcp");
        SERVICE_TYPES.add("_workstation._tcp");
        SERVICE_TYPES.add("_telnet._tcp");
    }

    private final NsdServiceDiscovery finder;
    /**
     * Filled only in the constructor, so the object does not see later changes to the preference.
     */
    private final Collection<String> extraServiceTypes = new ArrayList<>();

    public LanHostsFinder(Context context) {
        this.finder = new NsdServiceDiscovery(context);
        extraServiceTypes.addAll(parseServiceTypes(PreferenceManager.getDefaultSharedPreferences(context).getString("dns_sd_services", null)));
    }

    /**
     * Whitespace is removed and the text is split on commas. A leading underscore is added if
     * missing, and "._tcp" is appended unless the entry ends in "._tcp" or "._udp". Example: "
     * ssh, _rdp._udp ,http" yields "_ssh._tcp", "_rdp._udp" and "_http._tcp"; null yields an empty
     * collection.
     */
    private Collection<String> parseServiceTypes(String services) {
        Collection<String> res = new ArrayList<>();
        if (services != null) {
            String[] types = services.replaceAll("\\s", "").split(",");
            for (String type : types) {
                if (!type.startsWith("_"))
                    type = "_" + type;

                if (!type.endsWith("._tcp") && !type.endsWith("._udp"))
                    type = type + "._tcp";

                res.add(type);
            }
        }
        return res;
    }

    // Only the built-in service types are searched.
    private void searchServiceTypes(NsdManager.DiscoveryListener listener, Deque<String> serviceTypes) {
        finder.startDiscovery(listener, SERVICE_TYPES);
    }

    public void stop() {
        finder.cancel();
    }

    public void findLanHosts(NsdManager.DiscoveryListener listener) {
        // Below this API level only log lines are written and the listener gets no callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Deque<String> serviceTypes = new LinkedList<>(SERVICE_TYPES);
            serviceTypes.addAll(extraServiceTypes);
            searchServiceTypes(listener, serviceTypes);
        } else {
            timber.log.Timber.v("NsdLoader");
            timber.log.Timber.d("findLanHosts is unavailable because of low android API version");
        }
    }
}
