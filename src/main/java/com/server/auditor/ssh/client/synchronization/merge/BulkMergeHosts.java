/*
 * Converts server host records into local host rows. For each record it builds the model from
 * label, icon and address, then resolves the OS type. It maps the SSH config, Telnet config and
 * group references from server ids to local database ids. It copies the timestamps and the
 * backspace flag, then writes the row by local id when present or by server id otherwise. Deletion
 * removes hosts by server id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import android.text.TextUtils;

import com.valmenex.terminal.util.report.ErrorReporter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;
import com.server.auditor.ssh.client.utils.DateTimeUtils;

public class BulkMergeHosts extends BulkDataMergeService<HostFullData>{

    private HostsDBAdapter mHostsDBAdapter;
    private SshConfigDBAdapter mSshConfigDBAdapter;
    private TelnetConfigDBAdapter mTelnetConfigDBAdapter;
    private GroupDBAdapter mGroupDBAdapter;

    public BulkMergeHosts(){
        mHostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        mSshConfigDBAdapter = AdapterRegistry.getInstance().getSshConfigDbAdapter();
        mTelnetConfigDBAdapter = AdapterRegistry.getInstance().getTelnetConfigDbAdapter();
        mGroupDBAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
    }

    @Override
    public void mergeFirstTime(HostFullData hostFullData) {
        mergeDefaultTime(hostFullData);
    }

    @Override
    public void mergeDefaultTime(HostFullData hostFullData) {
        if(hostFullData == null) return;
        WithRecourseId sshConfig = hostFullData.getSshConfig();
        WithRecourseId telnetConfig = hostFullData.getTelnetConfig();
        WithRecourseId group = hostFullData.getGroup();

        HostDBModel model;
        // If the model constructor throws, the error goes to the error reporter and only this
        // record is skipped; the loop in merge goes on with the rest of the batch.
        try {
            model = new HostDBModel(hostFullData.getLabel(),
                    hostFullData.getIcon(), hostFullData.getAddress());
        } catch (Exception ex) {
            ErrorReporter.getInstance().getHandler().reportError(ex);
            return;
        }
        // Unknown OS names are tried as legacy names before falling back to none.
        if (TextUtils.isEmpty(hostFullData.getOsName())) {
            model.setOsModelType(HostIconResolver.OsModelType.none);
        } else {
            try {
                model.setOsModelType(HostIconResolver.OsModelType.valueOf(hostFullData.getOsName()));
            } catch (IllegalArgumentException legacy) {
                try {
                    model.setOsModelType(HostIconResolver.LegacyOsType.valueOf(hostFullData.getOsName()).toOsModelType());
                } catch (IllegalArgumentException e) {
                    model.setOsModelType(HostIconResolver.OsModelType.none);
                }
            }
        }

        // Unlike the group merge, a reference whose target has no local row leaves the model
        // untouched here; only a reference missing from the record calls the reset method.
        if(sshConfig != null)
        {
            SshRemoteConfigDBModel sshRemoteConfigDBModel = mSshConfigDBAdapter.getItemByRemoteId(sshConfig.getId());
            if(sshRemoteConfigDBModel != null)
                model.setSshConfigId(sshRemoteConfigDBModel.getIdInDatabase());
        }
        else {
            model.resetSshConfigId();
        }

        if(telnetConfig != null)
        {
            TelnetRemoteConfigDBModel telnetRemoteConfigDBModel = mTelnetConfigDBAdapter.getItemByRemoteId(telnetConfig.getId());
            if(telnetRemoteConfigDBModel != null)
                model.setTelnetConfigId(telnetRemoteConfigDBModel.getIdInDatabase());
        }
        else {
            model.resetTelnetConfigId();
        }

        if(group != null)
        {
            GroupDBModel groupDBModel = mGroupDBAdapter.getItemByRemoteId(group.getId());
            if(groupDBModel != null)
                model.setGroupId(groupDBModel.getIdInDatabase());
        }
        else {
            model.resetGroupId();
        }

        model.setIdOnServer(hostFullData.getId());
        model.setUpdatedAtTime(hostFullData.getUpdatedAt());
        // The interaction date is normalized before storage, while the updated-at value is stored
        // as received.
        model.setInteractionDate(
                DateTimeUtils.normalizeIsoTimestamp(hostFullData.getInteractionDate()));
        // The flag is true only for the exact, case-sensitive string legacy; any other value gives
        // false.
        model.setBackspaceType(hostFullData.getBackspaceType().equals("legacy"));
        model.setStatus(0);

        // Rows are addressed by local id when the record carries one, otherwise by server id; the
        // local id is narrowed to int for the adapter call.
        if(hostFullData.getLocalId() == null) {
            mHostsDBAdapter.editByRemoteId(hostFullData.getId(), model);
        } else {
            model.setIdInDatabase(hostFullData.getLocalId());
            mHostsDBAdapter.editByLocalId(hostFullData.getLocalId().intValue(), model);
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Hosts are removed by the server ids in the delete set's host list.
        for(Long hostId : deleteSet.hosts){
            mHostsDBAdapter.removeItemByRemoteId(hostId);
        }
    }
}
