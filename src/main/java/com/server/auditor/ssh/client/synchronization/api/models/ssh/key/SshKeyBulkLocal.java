/*
 * Builds bulk sync key items that name each key by its local database id, sent as local_id.
 * BULK_CREATOR copies a SshKeyDBModel's label, passphrase, both keys, database id and updated-at
 * time into one such item.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SshKeyBulkLocal extends SshKeyBulk {

    public static final BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel>
            BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel>() {
        @Override
        public SshKeyBulk createItem(SshKeyDBModel item) {
            // A null model fails here before any getter runs; null field values are passed on
            // unchanged, not replaced with empty strings as SshKey's model constructor does.
            Validate.notNull(item);
            return new SshKeyBulkLocal(item.getLabel(), item.getPassphrase(), item.getPrivateKey(),
                    item.getPublicKey(), item.getIdInDatabase(), item.getUpdatedAtTime());
        }
    };

    @SerializedName("local_id")
    @Expose
    private Long mId;

    public SshKeyBulkLocal(String mLabel, String mPassphrase, String mPrivateKey,
                           String mPublicKey, Long id, String updatedAt) {
        super(mLabel, mPassphrase, mPrivateKey, mPublicKey, updatedAt);
        mId = id;
    }
}
