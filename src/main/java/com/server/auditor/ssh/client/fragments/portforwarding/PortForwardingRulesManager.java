/*
 * Starts and deletes port-forwarding rules for a list screen, which supplies the context, a
 * RulesCallback for results and the rules database adapter. connectRule refuses a rule that
 * SessionManager already runs. Otherwise it loads the rule and its host and passes them to
 * startSession, which checks connectivity, applies the group SSH config and starts the rule.
 * Deletion callbacks stop sessions and delete rules through the API adapter; subclasses decide in
 * onStartRule what a single deletion does.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.content.Context;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.IdDeletionListener;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;

import java.util.List;

public abstract class PortForwardingRulesManager implements IdDeletionListener {

    public interface RulesCallback {
        void onDone();
        void onMessage(String message);
    }

    private final PFRulesDBAdapter rulesAdapter;
    private final PFApiAdapter apiAdapter;
    private final RulesCallback listener;
    private Context context;

    public PortForwardingRulesManager(Context context, RulesCallback listener, PFRulesDBAdapter rulesAdapter) {
        this.listener = listener;
        this.context = context;
        this.rulesAdapter = rulesAdapter;
        this.apiAdapter = AdapterRegistry.getInstance().getPfApiAdapter();
    }

    public abstract void onStartRule(long id, RuleDBModel rule);

    public void startSession(Host host, IPFRule rule, long id) {
        // With no connection, the check shows a dialog and nothing starts.
        if (!CommonUtils.checkConnectionOrShowDialog(context)) {
            return;
        }
        SshGroupConfigPatcher.applySshConfig(host);
        // The host's telnet config is cleared before the host is used to start the rule.
        host.setConfig(ConnectionType.telnet, null);
        SessionManager.getInstance().startRule(host, rule, id);
    }

    public void connectRule(Connection pickedItem, long ruleItemId) {
        List<Integer> rules = SessionManager.getInstance().getActiveRuleIds();
        // Each int id is widened to long for the comparison. A match reports a message through the
        // callback and starts nothing.
        for (int id : rules) {
            if(id == ruleItemId) {
                listener.onMessage("This Rule already started");
                return;
            }
        }
        RuleDBModel rule = rulesAdapter.getItemByLocalId(ruleItemId);
        // An id with no stored rule is ignored without any message.
        if(rule != null) {
            startSession(AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(rule.getHostId()), rule, ruleItemId);
        }
    }

    @Override
    public void onIdDeleted(long id) {
        // Looks the rule up through the registry's adapter rather than the one passed in, then
        // hands the id and the rule, which may be null, to the subclass.
        RuleDBModel itemByLocalId = AdapterRegistry.getInstance().getPfRulesDbAdapter().getItemByLocalId(id);
        onStartRule(id, itemByLocalId);
    }

    @Override
    public void onIdsDeleted(long[] ids) {
        // Each id is stopped and deleted in turn. onDone and the full sync run once after the
        // whole batch, even when the array is empty.
        for(long id : ids) {
            SessionManager.getInstance().stopRule(id);
            RuleDBModel rule = this.rulesAdapter.getItemByLocalId(id);
            this.apiAdapter.deleteItem(rule);
        }
        this.listener.onDone();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }
}
