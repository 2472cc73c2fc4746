/*
 * Base for the per-entity merge steps. merge runs every item of a server batch through one static
 * field processor shared by all subclasses, then hands it to the first-time or default hook chosen
 * by the merge type. It then applies the batch's deletions. Subclasses supply the three hooks.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.crypto.EncryptedFieldsProcessor;
import com.server.auditor.ssh.client.crypto.LocalCipher;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;

import java.util.List;

public abstract class BulkDataMergeService <T> {

    private static final EncryptedFieldsProcessor mRemoteEncryptor = new EncryptedFieldsProcessor(new LocalCipher());

    public abstract void mergeFirstTime(T object);

    public abstract void mergeDefaultTime(T object);

    public abstract void deleteItems(DeleteSet deleteSet);

    // Each item passes through the field processor before it is stored locally.
    public void merge(List<T> dataSet, DeleteSet deleteSet, SyncIntentService.MergeType mergeType){
        // With a merge type other than these two, no item is merged, yet deleteItems below still
        // runs for the batch.
        if(mergeType == SyncIntentService.MergeType.FirstMerge) {
            for (T data : dataSet)
                mergeFirstTime(mRemoteEncryptor.<T>encryptFields(data,  (Class<T>) data.getClass()));
        } else if(mergeType == SyncIntentService.MergeType.DefaultMerge){
            for (T data : dataSet)
                mergeDefaultTime(mRemoteEncryptor.<T>encryptFields(data,  (Class<T>) data.getClass()));
        }
        deleteItems(deleteSet);
    }
}
