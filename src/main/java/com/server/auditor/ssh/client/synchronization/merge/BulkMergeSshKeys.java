/*
 * Applies server-side SSH keys to the local database during sync. Regular merges build a key model
 * with status 0 from the server item and edit the row chosen by local id or by server id.
 * Deletions match rows by server id. The first-time merge instead looks for a stored key with the
 * same label, then adopts it, keeps both keys, or adds the server key.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;

public class BulkMergeSshKeys extends BulkDataMergeService<SshKeyFullData> {
    private SshKeyDBAdapter mSshKeyDBAdapter =
            AdapterRegistry.getInstance().getSshKeyDbAdapter();

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long itemId : deleteSet.sshKeys){
            mSshKeyDBAdapter.removeItemByRemoteId(itemId);
        }
    }

    @Override
    public void mergeDefaultTime(SshKeyFullData item) {
        if (item == null){
            return;
        }

        // The constructor takes the creation time and the line after it sets the update time, so
        // both server timestamps reach the row.
        SshKeyDBModel keyDBModel = new SshKeyDBModel(
                item.getLabel(),
                item.getPassphrase(),
                item.getPrivateKey(),
                item.getPublicKey(),
                item.getCreatedTime(),
                item.getId(),
                0
        );

        keyDBModel.setUpdatedAtTime(item.getUpdatedAt());

        SshKeyDBAdapter sshKeyDBAdapter =
                AdapterRegistry.getInstance().getSshKeyDbAdapter();
        if (item.getLocalId() == null){
            sshKeyDBAdapter.editByRemoteId(item.getId(), keyDBModel);
        } else {
            keyDBModel.setIdInDatabase(item.getLocalId());
            sshKeyDBAdapter.editByLocalId(item.getLocalId().intValue(), keyDBModel);
        }
    }

    @Override
    public void mergeFirstTime(SshKeyFullData item) {
        if (item == null){
            return;
        }

        // Looks up a stored key with the same label. The result decides between adding the server
        // key, adopting the stored row, or keeping both.
        SshKeyDBModel keyDBModelFromStorage = mSshKeyDBAdapter.getStorageKeysByLabel(item.getLabel());
        SshKeyDBModel keyDBModelFromApi = new SshKeyDBModel(
                item.getLabel(),
                item.getPassphrase(),
                item.getPrivateKey(),
                item.getPublicKey(),
                item.getCreatedTime(),
                item.getId(),
                0
        );

        keyDBModelFromApi.setUpdatedAtTime(item.getUpdatedAt());

        if (keyDBModelFromStorage == null) {
            mSshKeyDBAdapter.add(keyDBModelFromApi);
        } else {
            // When label, private key, public key and passphrase all match, the stored row holds
            // the same key. It takes the server id, status 0 and the server's creation and update
            // times, and is edited in place instead of a duplicate row being added.
            if (keyDBModelFromStorage.equalsByLabelPrivatePublicAndPassphrase(item)){
                keyDBModelFromStorage.setIdOnServer(item.getId());
                keyDBModelFromStorage.setStatus(0);
                keyDBModelFromStorage.setDateTime(item.getCreatedTime());
                keyDBModelFromStorage.setUpdatedAtTime(item.getUpdatedAt());
                mSshKeyDBAdapter.editByLocalId(
                        Long.valueOf(keyDBModelFromStorage.getIdInDatabase()).intValue(),
                        keyDBModelFromStorage
                );
            } else {
                // When the label matches but the key material differs, the stored row gets status
                // 1 and the server key is added as a separate row marked by setBackuped, so both
                // keys remain.
                mSshKeyDBAdapter.setsStatusByocalId(
                        keyDBModelFromStorage.getIdInDatabase(),
                        1);
                keyDBModelFromApi.setBackuped();
                mSshKeyDBAdapter.add(keyDBModelFromApi);
            }
        }
    }
}
