/*
 * Adds the updated_at timestamp to the four key strings, so bulk sync items carry when each key
 * last changed; the local and remote variants extend it with their own id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SshKeyBulk extends SshKey {

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    public SshKeyBulk(String mLabel, String mPassphrase, String mPrivateKey, String mPublicKey,
                      String updatedAt) {
        super(mLabel, mPassphrase, mPrivateKey, mPublicKey);
        this.mUpdatedAt = updatedAt;
    }
}
