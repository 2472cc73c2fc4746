/*
 * Applies server-side SSH connection settings to the local database during sync. Each merged item
 * passes through initDBModel, which copies plain values, turns zero-valued numbers into nulls, and
 * maps the remote ids of identity, startup snippet and proxy onto local row ids. The model then
 * edits a row chosen by local id or, when there is none, by server id. Deletions match rows by
 * server id, and a first-time merge uses the same path as later ones.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeSshConfigs extends BulkDataMergeService<SshConfigFullData> {
    private ProxyDBAdapter mProxyDBAdapter =
            AdapterRegistry.getInstance().getProxyDbAdapter();
    private SnippetDBAdapter mSnippetDBAdapter =
            AdapterRegistry.getInstance().getSnippetDbAdapter();
    private SshConfigDBAdapter mSshConfigDBAdapter =
            AdapterRegistry.getInstance().getSshConfigDbAdapter();
    private IdentityDBAdapter mIdentityDBAdapter =
            AdapterRegistry.getInstance().getIdentityDbAdapter();

    /**
     * Builds the local row for one server config. A referenced identity, startup snippet or proxy
     * is linked only when a local row with that server id exists; otherwise the field stays unset
     * on the new model.
     */
    private SshRemoteConfigDBModel initDBModel(SshConfigFullData configData) {
        WithRecourseId remoteIdentityId = configData.getIdentityId();
        WithRecourseId remoteProxyId = configData.getProxyId();
        WithRecourseId remoteStartupSnippet = configData.getStartupSnippetId();

        SshRemoteConfigDBModel dbModel = new SshRemoteConfigDBModel();

        // Status starts at 0 before the numeric setters run, because each of them may raise it to
        // 1 when it meets a zero. Moving this line after them would erase that mark.
        dbModel.setStatus(0);

        setPort(configData, dbModel);
        setFontSize(configData, dbModel);
        temporarySetBooleanFileds(dbModel);
        setTimeot(configData, dbModel);
        setKeepAlivePackages(configData, dbModel);
        dbModel.setColorScheme(VariablesConverter.convertFromApiColorScheme(configData.getColorScheme()));
        dbModel.setCharset(configData.getCharset());
        dbModel.setIdOnServer(configData.getId());
        dbModel.setUpdatedAtTime(configData.getUpdatedAt());

        dbModel.setUseMosh(configData.isUseMosh());
        dbModel.setUseAgentForwarding(configData.getUseAgentForwarding());
        dbModel.setMoshServerCommand(configData.getMoshServerCommand());
        dbModel.setEnvironmentVariables(configData.getEnvVariables());

        // When identities take part in sync, the server's identity reference is resolved to a
        // local identity row id. When they don't, the identity already linked to this config's
        // local row is carried over, so the merge keeps a locally set identity.
        if(SyncServiceHelper.isIdentitySynced()) {
            if (remoteIdentityId != null) {
                IdentityDBModel localIdentityDBModel =
                        mIdentityDBAdapter.getItemByRemoteId(remoteIdentityId.getId());
                if (localIdentityDBModel != null) {
                    dbModel.setIdentityId(localIdentityDBModel.getIdInDatabase());
                }
            }
        } else {
            // Only items that already have a local row can carry an identity over; a config known
            // only by its server id gets none here.
            if (configData.getLocalId() != null){
                SshRemoteConfigDBModel localIdentityDBModel = mSshConfigDBAdapter
                        .getItemByLocalId(configData.getLocalId());
                if (localIdentityDBModel.getIdentityId() != null){
                    dbModel.setIdentityId(localIdentityDBModel.getIdentityId());
                }
            }
        }

        // The startup snippet and the proxy resolve the same way, from server id to local row id.
        if (remoteStartupSnippet != null) {
            SnippetDBModel localStartupSnippetDBModel =
                    mSnippetDBAdapter.getItemByRemoteId(remoteStartupSnippet.getId());
            if (localStartupSnippetDBModel != null) {
                dbModel.setStartupSnippetId(localStartupSnippetDBModel.getIdInDatabase());
            }
        }

        if (remoteProxyId != null) {
            ProxyDBModel localProxyDBModel =
                    mProxyDBAdapter.getItemByRemoteId(remoteProxyId.getId());

            if (localProxyDBModel != null) {
                dbModel.setProxyId(localProxyDBModel.getIdInDatabase());
            }
        }

        return dbModel;
    }

    /**
     * A font size of 0 from the server is stored as null and sets status 1, while any other value,
     * null included, is copied unchanged. For example, 0 gives null with status 1, and 14 gives 14
     * with status left as it was.
     */
    private void setFontSize(SshConfigFullData configData, SshRemoteConfigDBModel model) {
        Integer fontSize = configData.getFontSize();
        if (fontSize != null && fontSize == 0) {
            model.setFontSize(null);
            model.setStatus(1);
        } else {
            model.setFontSize(fontSize);
        }
    }

    /**
     * The keep-alive count follows the same rule: a zero becomes null and sets status 1.
     */
    private void setKeepAlivePackages(SshConfigFullData configData, SshRemoteConfigDBModel model) {
        Integer keepAlivePackages = configData.getKeepAlivePackages();
        if (keepAlivePackages != null && keepAlivePackages == 0) {
            model.setKeepAlivePackages(null);
            model.setStatus(1);
        } else {
            model.setKeepAlivePackages(keepAlivePackages);
        }
    }

    /**
     * A port of 0 is stored as null with status 1, while 22 stays 22 and null stays null without
     * touching status.
     */
    private void setPort(SshConfigFullData configData, SshRemoteConfigDBModel model) {
        Integer port = configData.getPort();
        if (port != null && port == 0) {
            model.setPort(null);
            model.setStatus(1);
        } else {
            model.setPort(port);
        }
    }

    /**
     * The timeout follows the same rule: zero becomes null and sets status 1, and other values are
     * copied.
     */
    private void setTimeot(SshConfigFullData configData, SshRemoteConfigDBModel model) {
        Integer timeout = configData.getTimeout();
        if (timeout != null && timeout == 0) {
            model.setTimeout(null);
            model.setStatus(1);
        } else {
            model.setTimeout(timeout);
        }
    }

    private void temporarySetBooleanFileds(SshRemoteConfigDBModel model){
        //These boolean fields are left unset during merging.
        model.setStrictCheckHostKey(null);
        model.setUseSshKey(null);
        model.setIsPortForwarding(null);
        model.setIsCursorBlink(null);
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Ids in the delete set's sshConfigs collection are server ids, so rows are removed by
        // remote id.
        for (Long itemId : deleteSet.sshConfigs){
            mSshConfigDBAdapter.removeItemByRemoteId(itemId);
        }
    }

    @Override
    public void mergeDefaultTime(SshConfigFullData item) {
        if (item ==  null){
            return;
        }

        SshRemoteConfigDBModel dbModel = initDBModel(item);
        // With no local id, the row is located by server id. Otherwise the local id is written
        // into the model and used to pick the row.
        if (item.getLocalId() == null) {
            mSshConfigDBAdapter.editByRemoteId(item.getId(), dbModel);
        } else {
            dbModel.setIdInDatabase(item.getLocalId());
            mSshConfigDBAdapter.editByLocalId(item.getLocalId().intValue(), dbModel);
        }
    }

    @Override
    public void mergeFirstTime(SshConfigFullData item) {
        mergeDefaultTime(item);
    }

}
