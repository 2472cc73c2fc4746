/*
 * Applies server-side telnet connection settings to the local database during sync. initDBModel
 * copies plain values and turns a zero port or font size into null while setting status 1. It
 * links an identity either by resolving its server id or by carrying over the one on the existing
 * local row. The model then edits the row chosen by local id or by server id. Deletions match by
 * server id, and first-time merges use the same path.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeTelnetConfigs extends BulkDataMergeService<TelnetConfigFullData> {
    private TelnetConfigDBAdapter mTelnetConfigDBAdapter =
            AdapterRegistry.getInstance().getTelnetConfigDbAdapter();
    private IdentityDBAdapter mIdentityDBAdapter =
            AdapterRegistry.getInstance().getIdentityDbAdapter();

    /**
     * Only port, font size, color scheme, charset, identity, server id and update time are taken
     * from the server item.
     */
    private TelnetRemoteConfigDBModel initDBModel(TelnetConfigFullData configData) {
        WithRecourseId remoteIdentityId = configData.getIdentityId();

        TelnetRemoteConfigDBModel dbModel = new TelnetRemoteConfigDBModel();

        // Status is set to 0 first because setPort and setFontSize may change it to 1 on a zero
        // value; reversing the order would lose that mark.
        dbModel.setStatus(0);

        setPort(configData, dbModel);
        setFontSize(configData, dbModel);
        temporarySetBooleanFields(dbModel);
        dbModel.setColorScheme(VariablesConverter.convertFromApiColorScheme(configData.getColorScheme()));
        dbModel.setCharset(configData.getCharset());
        dbModel.setIdOnServer(configData.getId());
        dbModel.setUpdatedAtTime(configData.getUpdatedAt());

        // If identities are synced, the server's identity reference maps to a local identity row
        // id and stays unset when no such row exists. Otherwise the identity linked to this
        // config's existing local row is kept, and configs without a local id get none.
        if(SyncServiceHelper.isIdentitySynced()) {
            if (remoteIdentityId != null) {
                IdentityDBModel localIdentityDBModel =
                        mIdentityDBAdapter.getItemByRemoteId(remoteIdentityId.getId());
                if (localIdentityDBModel != null) {
                    dbModel.setIdentityId(localIdentityDBModel.getIdInDatabase());
                }
            }
        } else {
            if (configData.getLocalId() != null){
                TelnetRemoteConfigDBModel localIdentityDBModel = mTelnetConfigDBAdapter
                        .getItemByLocalId(configData.getLocalId());
                if (localIdentityDBModel.getIdentityId() != null){
                    dbModel.setIdentityId(localIdentityDBModel.getIdentityId());
                }
            }
        }

        return dbModel;
    }

    /**
     * A font size of 0 becomes null and sets status 1. For example, 12 is stored as 12 and null as
     * null, with status unchanged.
     */
    private void setFontSize(TelnetConfigFullData configData, TelnetRemoteConfigDBModel model) {
        Integer fontSize = configData.getFontSize();
        if (fontSize != null && fontSize == 0) {
            model.setFontSize(null);
            model.setStatus(1);
        } else {
            model.setFontSize(fontSize);
        }
    }

    /**
     * A port of 0 is stored as null with status 1, while 23 remains 23 and null remains null.
     */
    private void setPort(TelnetConfigFullData configData, TelnetRemoteConfigDBModel model) {
        Integer port = configData.getPort();
        if (port != null && port == 0) {
            model.setPort(null);
            model.setStatus(1);
        } else {
            model.setPort(port);
        }
    }

    private void temporarySetBooleanFields(TelnetRemoteConfigDBModel dbModel){
        //Cursor blinking is always turned off for merged telnet configs.
        dbModel.setIsCursorBlink(false);
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Ids in the delete set's telnetConfigs collection are server ids, so rows are removed by
        // remote id.
        for (Long itemId : deleteSet.telnetConfigs){
            mTelnetConfigDBAdapter.removeItemByRemoteId(itemId);
        }
    }

    @Override
    public void mergeDefaultTime(TelnetConfigFullData item) {
        if (item ==  null){
            return;
        }

        TelnetRemoteConfigDBModel dbModel = initDBModel(item);
        // Without a local id the row is found by server id; otherwise the local id is copied into
        // the model and selects the row to edit.
        if (item.getLocalId() == null) {
            mTelnetConfigDBAdapter.editByRemoteId(item.getId(), dbModel);
        } else {
            dbModel.setIdInDatabase(item.getLocalId());
            mTelnetConfigDBAdapter.editByLocalId(item.getLocalId().intValue(), dbModel);
        }
    }

    @Override
    public void mergeFirstTime(TelnetConfigFullData item) {
        mergeDefaultTime(item);
    }

}
