/*
 * Full key record as the API returns it, adding created_at, id, local_id, resource_uri and
 * updated_at to the four key strings. Gson fills the private fields, the getters expose them, and
 * toContentValues turns the record into a database row.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Класс для хранения данных ключа.
 * Предназначен для работы с API.
 */
public class SshKeyFullData extends SshKey {

    @SerializedName("created_at")
    @Expose
    private String mCreatedAt;

    @SerializedName("id")
    @Expose
    private int mId;

    @SerializedName("local_id")
    @Expose
    private Long mLocalId;

    @SerializedName("resource_uri")
    @Expose
    private String mResourseUri;

    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;

    public String getCreatedTime() {
        return mCreatedAt;
    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Maps fields to the column names title, privateKey, publicKey, passPhrase, datetime and
     * id_on_server. The updated_at string is stored as received, and the server id goes to
     * id_on_server. created_at, local_id and resource_uri are left out of the row.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();

        values.put("title", mLabel);
        values.put("privateKey", mPrivateKey);
        values.put("publicKey", mPublicKey);
        values.put("passPhrase", mPassphrase);
        values.put("datetime", getUpdatedAt());
        values.put("id_on_server", mId);

        return values;
    }
}
