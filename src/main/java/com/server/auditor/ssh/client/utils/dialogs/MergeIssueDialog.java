/*
 * Shows a dialog about a sync conflict reported for one object. If the user agrees, it deletes the
 * local copy and starts a full sync. show checks the BulkBadRequest, then builds an HTML message
 * from the object type and a readable title found by getObjectTitle through the adapter that
 * matches the set name. getObjectTitle also stores that adapter in dbAdapter, and
 * removeItemAndSync later deletes through it, so the title lookup must run before the removal.
 * Each show call stores the passed SyncServiceHelper for the positive button to use.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.utils.connection.HostSaver;

import java.util.ArrayList;
import java.util.List;

public final class MergeIssueDialog {

    /**
     * Names of the object sets as they appear in a request's object type; they are compared
     * through toString, which for an enum returns the constant's name.
     */
    enum SetType {
        group_set,
        host_set,
        sshconfig_set,
        telnetconfig_set,
        proxycommand_set,
        sshidentity_set,
        sshkeycrypt_set,
        tag_set,
        taghost_set,
        pfrule_set,
        snippet_set
    }

    private Context context;
    /**
     * Set as a side effect of getObjectTitle and used by removeItemAndSync; for a set name with no
     * matching branch it keeps its previous value.
     */
    private DbAdapterAbstract<?> dbAdapter;
    /**
     * The last dialog built; show checks it so a second dialog is not opened while this one is
     * visible.
     */
    private AlertDialog dialog;
    private SyncServiceHelper syncHelper;

    public MergeIssueDialog(Context context) {
        this.context = context;
    }

    /**
     * Keeps the text before the first underscore, so "sshkeycrypt_set" gives "sshkeycrypt"; a name
     * without an underscore is returned unchanged.
     */
    private String getTypeFromSetName(String setName) {
        if (setName.contains("_")) {
            return setName.split("_")[0];
        }
        return setName;
    }

    /**
     * Each branch picks the adapter for the set and loads the object by local id when one is
     * given, otherwise by remote id. It then builds a title from that object. An unknown set name
     * yields an empty string.
     */
    private String getObjectTitle(String setName, Long pObjectId, Long rObjectId) {
        if (setName.equals(SetType.group_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
            GroupDBModel group = pObjectId != null ?
                    (GroupDBModel) dbAdapter.getItemByLocalId(pObjectId) :
                    (GroupDBModel) dbAdapter.getItemByRemoteId(rObjectId);
            return group.getTitle();
        }
        if (setName.equals(SetType.host_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
            String title = "";
            if (pObjectId != null) {
                // Local hosts go through the application model and HostSaver's display name; if
                // the host is missing, the title stays empty.
                Host host = ((HostsDBAdapter) dbAdapter).getApplicationModel(pObjectId);
                if (host != null) {
                    title = HostSaver.getDisplayName(host);
                }
            } else {
                title = ((HostDBModel) dbAdapter.getItemByRemoteId(rObjectId)).getTitle();
            }
            return title;
        }
        if (setName.equals(SetType.sshconfig_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getSshConfigDbAdapter();
            HostsDBAdapter hostsAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();

            List<HostDBModel> hosts = new ArrayList<>();
            // Related hosts are found only by local id, with a where clause such as "ssh_config_id
            // = 5". With only a remote id the list stays empty and the "not related" text is used.
            if (pObjectId != null) {
                hosts = hostsAdapter.getItemList(String.format("%s = %d", "ssh_config_id", pObjectId));
            }
            String title;
            if (hosts.isEmpty()) {
                title = context.getString(R.string.dialog_merge_issue_ssh_config_not_related);
            } else {
                // The first matching host's address fills the format; any other hosts sharing the
                // config are not shown.
                title = String.format(context.getString(R.string.dialog_merge_issue_ssh_config), hosts.get(0).getAddress());
            }
            return title;
        }
        if (setName.equals(SetType.telnetconfig_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getTelnetConfigDbAdapter();
            HostsDBAdapter hostsAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();

            List<HostDBModel> hosts = new ArrayList<>();
            if (pObjectId != null) {
                hosts = hostsAdapter.getItemList(String.format("%s = %d", "telnet_config_id", pObjectId));
            }
            String title;
            if (hosts.isEmpty()) {
                title = context.getString(R.string.dialog_merge_issue_telnet_config_not_related);
            } else {
                title = String.format(context.getString(R.string.dialog_merge_issue_telnet_config), hosts.get(0).getAddress());
            }
            return title;
        }
        if (setName.equals(SetType.proxycommand_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getProxyDbAdapter();
            ProxyDBModel proxy = pObjectId != null ?
                    (ProxyDBModel) dbAdapter.getItemByLocalId(pObjectId) :
                    (ProxyDBModel) dbAdapter.getItemByRemoteId(rObjectId);
            String address = proxy.getHost();

            return proxy.getPort() > 0 ? address.concat(":").concat(String.valueOf(proxy.getPort())) : address;
        }
        if (setName.equals(SetType.sshidentity_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getIdentityDbAdapter();
            IdentityDBModel identity = pObjectId != null ?
                    (IdentityDBModel) dbAdapter.getItemByLocalId(pObjectId) :
                    (IdentityDBModel) dbAdapter.getItemByRemoteId(rObjectId);

            // Falls back to the username when the identity's title is empty.
            return TextUtils.isEmpty(identity.getTitle()) ? identity.getUsername() : identity.getTitle();
        }
        if (setName.equals(SetType.sshkeycrypt_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getSshKeyDbAdapter();
            SshKeyDBModel sshkey = pObjectId != null ?
                    (SshKeyDBModel) dbAdapter.getItemByLocalId(pObjectId) :
                    (SshKeyDBModel) dbAdapter.getItemByRemoteId(rObjectId);
            return sshkey.getLabel();
        }
        if (setName.equals(SetType.tag_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getTagDbAdapter();
            TagDBModel tag = pObjectId != null ?
                    (TagDBModel) dbAdapter.getItemByLocalId(pObjectId) :
                    (TagDBModel) dbAdapter.getItemByRemoteId(rObjectId);
            return tag.getTitle();
        }
        if (setName.equals(SetType.taghost_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getTagHostDbAdapter();
            TagHostDBModel tagHost = pObjectId != null ?
                    (TagHostDBModel) dbAdapter.getItemByLocalId(pObjectId) :
                    (TagHostDBModel) dbAdapter.getItemByRemoteId(rObjectId);
            // A tag-host link holds only ids, so the tag and host are loaded by local id to build
            // a title from the host address and tag title. If either one is missing, the title is
            // empty.
            TagDBModel tag = (TagDBModel) AdapterRegistry.getInstance().getTagDbAdapter()
                    .getItemByLocalId(tagHost.getTagId());
            HostDBModel host = (HostDBModel) AdapterRegistry.getInstance().getHostsDbAdapter()
                    .getItemByLocalId(tagHost.getHostId());
            if (host != null && tag != null) {
                return String.format(
                        context.getResources().getString(R.string.dialog_merge_issue_tag_host),
                        host.getAddress(),
                        tag.getTitle()
                );
            } else {
                return "";
            }
        }
        if (setName.equals(SetType.pfrule_set.toString())) {
            dbAdapter = AdapterRegistry.getInstance().getPfRulesDbAdapter();
            RuleDBModel rule = pObjectId != null ?
                    (RuleDBModel) dbAdapter.getItemByLocalId(pObjectId) :
                    (RuleDBModel) dbAdapter.getItemByRemoteId(rObjectId);
            // The format receives the host, the local port and the remote port, in that order.
            return String.format(
                    context.getResources().getString(R.string.dialog_merge_issue_pfrule),
                    rule.getHost(),
                    rule.getLocalPort(),
                    rule.getRemotePort()
            );
        }
        return "";
    }

    /**
     * Deletes by local id when present, otherwise by remote id, through the adapter chosen in
     * getObjectTitle. It then starts a full sync even when nothing was removed.
     */
    private void removeItemAndSync(BulkBadRequest request) {
        if (request != null) {
            if (request.getLocalId() != null) {
                dbAdapter.removeItemByLocalId(request.getLocalId());
            } else if (request.getRemoteId() != null) {
                dbAdapter.removeItemByRemoteId(request.getRemoteId());
            }
        }
        syncHelper.startFullSync();
    }

    public void show(final BulkBadRequest request, SyncServiceHelper syncHelper) {
        // Nothing is shown while an earlier dialog is still visible, or when the request is null,
        // has neither id, or has no error message.
        if ((dialog != null && dialog.isShowing()) || request == null) return;

        if (request.getLocalId() == null && request.getRemoteId() == null) return;

        if (request.getErrorMessage() == null) return;

        this.syncHelper = syncHelper;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The format receives the type prefix and the object title. The result is parsed as HTML,
        // so markup in the resource string is rendered and the title text also passes through the
        // HTML parser.
        String body = String.format(
                context.getString(R.string.dialog_message_merge_issue),
                getTypeFromSetName(request.getObjectType()),
                getObjectTitle(request.getObjectType(), request.getLocalId(), request.getRemoteId())
        );

        builder
                .setTitle(R.string.dialog_title_merge_issue)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(Html.fromHtml(body))
                .setPositiveButton(R.string.dialog_positive_merge_issue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This DialogInterface parameter hides the field of the same name. cancel
                        // closes the dialog before the removal and sync run.
                        dialog.cancel();
                        removeItemAndSync(request);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Stored so the next show call can tell whether this dialog is still on screen.
        dialog = builder.create();
        dialog.show();
    }
}
