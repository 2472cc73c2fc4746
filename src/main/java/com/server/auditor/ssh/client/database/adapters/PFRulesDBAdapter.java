/*
 * Reads port_forwarding rules, joins each one with its host through the hosts adapter for list
 * display, and formats one-line rule summaries. The view list leaves out rules whose host id is
 * null or whose host cannot be loaded. A rule is marked running when its local id appears in the
 * caller's list.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PFRulesDBAdapter extends DbAdapterAbstract<RuleDBModel> {

    public static final String TABLE = "port_forwarding";

    public PFRulesDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public RuleDBModel createItemFromCursor(Cursor cursor) {
        return new RuleDBModel(cursor);
    }

    @Override
    public RuleDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return RuleDBModel.getRuleDBModelWithExternalReferences(cursor);
    }

    /**
     * The rules, not deleted, with their hosts; the rules whose local id is in activeRuleIds are running.
     */
    public List<PFRuleViewItem> getItemsForBaseAdapter(List<Integer> activeRuleIds) {
        List<PFRuleViewItem> items = new ArrayList<>();
        // The hosts adapter comes from the AdapterRegistry singleton, fetched once per call and
        // reused for every rule.
        HostsDBAdapter hostsDbAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        for (RuleDBModel rule : getItemListWhichNotDeleted()) {
            // A rule with no host id cannot be shown, so it is left out instead of failing.
            if (rule.getHostId() == null) {
                continue;
            }
            Host host = hostsDbAdapter.getApplicationModel(rule.getHostId());
            // Also skipped when the host id no longer resolves to a host.
            if (host == null) {
                continue;
            }
            // A null activeRuleIds means no rule is running; the long local id is narrowed to int
            // so contains compares it with the list's Integer values.
            boolean isActive = activeRuleIds != null && activeRuleIds.contains((int) rule.getIdInDatabase());
            items.add(new PFRuleViewItem(host, rule, isActive));
        }
        return items;
    }

    /**
     * Short description of a rule, e.g. "L 127.0.0.1:8080 -> example.com:80".
     */
    public static String makeDescriptionString(String type, String boundAddress, int localPort, String host,
                                               int remotePort) {
        // Type strings are matched exactly and case sensitively; Locale.ENGLISH keeps ASCII digits
        // whatever the device locale.
        if ("Dynamic Rule".equals(type)) {
            return String.format(Locale.ENGLISH, "D %s:%d", boundAddress, localPort);
        }
        if ("Remote Rule".equals(type)) {
            return String.format(Locale.ENGLISH, "R %s:%d -> %s:%d", boundAddress, remotePort, host, localPort);
        }
        // Any other type, null included, is formatted as a local rule.
        return String.format(Locale.ENGLISH, "L %s:%d -> %s:%d", boundAddress, localPort, host, remotePort);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}
