/*
 * Creates, updates and deletes host groups, and extends HostSaver so that deleting a group can
 * reuse its host deletion. save sends a group with a positive local id to updateGroup and any
 * other group to addGroupToServer. Both first store the group's SSH and Telnet configs through
 * their storage helpers, then write the group through the group API adapter. Deletion asks for
 * confirmation in a dialog, then walks the group tree depth first, removing hosts, subgroups and
 * configs before the group itself. After each change a full sync starts and the completion
 * listener receives the parent group id.
 */
package com.server.auditor.ssh.client.utils.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.groups.HostActionHandler;
import com.server.auditor.ssh.client.fragments.snippets.SnippetHostSelectionFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogFactory;

import java.util.List;

public class GroupSaver extends HostSaver {
    private GroupDBAdapter groupDbAdapter;
    private GroupApiAdapter groupApiAdapter;

    private Context context;
    private HostActionHandler.CompletionListener listener;
    /**
     * This class keeps its own sync helper. The inherited HostSaver helper is not set by this
     * constructor chain, and deleteHost, the only inherited method used here, does not read it.
     */
    private SyncServiceHelper syncHelper2;

    /**
     * Private, so every instance also gets a listener and a sync helper through the public
     * constructor; the adapters come from the shared registry.
     */
    private GroupSaver(Context context) {
        this.context = context;
        groupDbAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
        groupApiAdapter = AdapterRegistry.getInstance().getGroupApiAdapter();
    }

    public GroupSaver(Context context, HostActionHandler.CompletionListener listener, SyncServiceHelper syncHelper) {
        this(context);
        this.listener = listener;
        syncHelper2 = syncHelper;
    }

    private long addGroupToServer(GroupDBModel groupDBModel) {
        SshProperties sshProperties = groupDBModel.getSshConfig();
        TelnetProperties telnetProperties = groupDBModel.getTelnetConfig();
        // Config rows are created first so their ids can be stored on the group before it is
        // posted.
        Long sshConfigId = SshConfigStorage.createSshConfig(sshProperties);
        Long telnetConfigId = TelnetConfigStorage.createTelnetConfig(telnetProperties);
        groupDBModel.setSshConfigId(sshConfigId);
        groupDBModel.setTelnetConfigId(telnetConfigId);
        // Returns the new local id, which save writes back onto the model.
        long addedId = this.groupApiAdapter.postItem(groupDBModel);
        // The analytics group count is recomputed from the non-deleted groups after the insert.
        AnalyticsTracker.getInstance().setIntProperty(
                "Groups",
                AdapterRegistry.getInstance().getGroupDbAdapter().getItemListWhichNotDeleted().size()
        );
        return addedId;
    }

    private Long updateGroup(GroupDBModel groupDBModel) {
        long groupId = groupDBModel.getIdInDatabase();
        // The stored row must exist, since it is read at once. Its server id and update time are
        // copied so the put targets the same record.
        GroupDBModel oldGroupDbModel = groupDbAdapter.getItemByLocalId(groupId);
        groupDBModel.setIdOnServer(oldGroupDbModel.getIdOnServer());
        groupDBModel.setUpdatedAtTime(oldGroupDbModel.getUpdatedAtTime());

        // Each config follows the same three cases. An old id with no new config deletes the old
        // row and clears the id. An old id with a new config updates the row in place. No old id
        // creates a row only when a config is given.
        if (oldGroupDbModel.getSshConfigId() != null) {
            if (groupDBModel.getSshConfig() == null) {
                groupDBModel.setSshConfigId(null);
                SshConfigStorage.deleteSshConfig(oldGroupDbModel.getSshConfigId());
            } else {
                groupDBModel.setSshConfigId(SshConfigStorage.updateSshConfig(oldGroupDbModel.getSshConfigId(),
                        groupDBModel.getSshConfig()));
            }
        } else {
            groupDBModel.setSshConfigId(
                    groupDBModel.getSshConfig() != null ? SshConfigStorage.createSshConfig(groupDBModel.getSshConfig())
                            : null
            );
        }

        if (oldGroupDbModel.getTelnetConfigId() != null) {
            if (groupDBModel.getTelnetConfig() == null) {
                groupDBModel.setTelnetConfigId(null);
                TelnetConfigStorage.deleteTelnetConfig(oldGroupDbModel.getTelnetConfigId());
            } else {
                groupDBModel.setTelnetConfigId(TelnetConfigStorage.updateTelnetConfig(oldGroupDbModel.getTelnetConfigId(),
                        groupDBModel.getTelnetConfig()));
            }
        } else {
            groupDBModel.setTelnetConfigId(
                    groupDBModel.getTelnetConfig() != null ? TelnetConfigStorage.createTelnetConfig(groupDBModel.getTelnetConfig())
                            : null
            );
        }

        groupApiAdapter.putItem(groupDBModel);
        syncHelper2.startFullSync();
        // An update leaves the local id unchanged.
        return groupDBModel.getIdInDatabase();
    }

    private void deleteGroup(GroupDBModel groupDBModel) {
        // Hosts are deleted before subgroups, and each host id is also passed to
        // SnippetHostSelectionFragment.forgetSelectedId.
        List<HostDBModel> hosts = hostsDbAdapter.getItemsListByGroupId(groupDBModel.getIdInDatabase());

        for (HostDBModel host : hosts) {
            SnippetHostSelectionFragment.forgetSelectedId(host.getIdInDatabase());
            deleteHost(host.getIdInDatabase());
        }

        List<GroupDBModel> subGroups = groupDbAdapter.getItemsListByGroupId(groupDBModel.getIdInDatabase());

        // Recursion handles nesting of any depth, because a subgroup's own hosts and subgroups are
        // removed before the subgroup itself.
        for (GroupDBModel subGroup : subGroups)
            deleteGroup(subGroup);

        if (groupDBModel.getSshConfigId() != null)
            SshConfigStorage.deleteSshConfig(groupDBModel.getSshConfigId());

        if (groupDBModel.getTelnetConfigId() != null)
            TelnetConfigStorage.deleteTelnetConfig(groupDBModel.getTelnetConfigId());

        // The group row goes last, after the rows that point to it; then the analytics group and
        // host counts are refreshed.
        groupApiAdapter.deleteItem(groupDBModel);
        AnalyticsTracker.getInstance().setIntProperty(
                "Groups",
                AdapterRegistry.getInstance().getGroupDbAdapter().getItemListWhichNotDeleted().size()
        );
        AnalyticsTracker.getInstance().logHostCount(AdapterRegistry.getInstance()
                .getHostsDbAdapter().getItemsForBaseAdapter());
    }

    public long save(GroupDBModel groupDBModel) {
        long tempId;

        // An id above 0 marks a stored group, and 0 or less marks a new one. For example, id 7
        // updates row 7, while id 0 inserts and gets a fresh id.
        if (groupDBModel.getIdInDatabase() > 0)
            tempId = updateGroup(groupDBModel);
        else
            tempId = addGroupToServer(groupDBModel);

        // The listener is optional here and receives the parent group id.
        if (listener != null)
            listener.onComplete(groupDBModel.getParentGroupId());

        // Writing the id back lets a later save of the same model take the update path.
        groupDBModel.setIdInDatabase(tempId);
        syncHelper2.startFullSync();
        return tempId;
    }

    public void confirmDelete(final List<GroupDBModel> groupDBModels, final Long parentGroupId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialogFactory alertDialogFactory = new AlertDialogFactory(builder);
        AlertDialog.Builder warningBuilder = alertDialogFactory.deleteGroupDialog();
        // Both buttons share this listener. Only the positive button deletes, and the dialog is
        // closed either way.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // All selected groups are deleted before a single sync and a single completion
                    // call.
                    for (GroupDBModel groupDBModel : groupDBModels)
                        deleteGroup(groupDBModel);
                    syncHelper2.startFullSync();
                    listener.onComplete(parentGroupId);
                }
                dialog.cancel();
                dialog.dismiss();
            }
        };

        warningBuilder.setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .create()
                .show();
    }
}
