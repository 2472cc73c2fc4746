/*
 * Stores one proxy setting (type, host, optional port, optional identity reference) as a
 * synchronized row. It is read from a Cursor and written with toContentValues.
 * getProxyDBModelWithExternalReferences rewrites the identity reference from a local id to the
 * identity's server id when the server knows the identity.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;

public class ProxyDBModel extends SyncableModel {

    private String mType;
    private String mHost;
    private Integer mPort;
    private Long mIdentityId;

    public ProxyDBModel(String type, String host, Integer port) {
        mType = type;
        mHost = host;
        mPort = port;
    }

    public ProxyDBModel(String type, String host, Integer port, Long identityId, long idOnServer, int status,
                        String updatedAt) {
        super(idOnServer, updatedAt, status);
        mType = type;
        mHost = host;
        mPort = port;
        mIdentityId = identityId;
    }

    public ProxyDBModel(Cursor cursor) {
        super(cursor);
        mType = cursor.getString(cursor.getColumnIndex("type"));
        mHost = cursor.getString(cursor.getColumnIndex("host"));
        int portIndex = cursor.getColumnIndex("port");
        // The isNull check keeps an empty port column as null, so a missing port stays distinct
        // from port 0.
        mPort = cursor.isNull(portIndex) ? null : cursor.getInt(portIndex);
        mIdentityId = HostDBModel.getLongOrNull(cursor, "identity_id");
    }

    /**
     * Model whose identity reference points at the server id of the identity, where the server knows it.
     */
    public static ProxyDBModel getProxyDBModelWithExternalReferences(Cursor cursor) {
        ProxyDBModel model = new ProxyDBModel(cursor);
        // With no identity attached the reference stays null; an identity missing locally or with
        // server id -1 keeps its local id, while local identity 3 known as 15 on the server turns
        // into 15.
        if (model.mIdentityId != null) {
            IdentityDBModel identity = AdapterRegistry.getInstance().getIdentityDbAdapter()
                    .getItemByLocalId(model.mIdentityId);
            if (identity != null && identity.getIdOnServer() != -1) {
                model.mIdentityId = identity.getIdOnServer();
            }
        }
        return model;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("type", mType);
        values.put("host", mHost);
        // A null port or identity id is written as SQL NULL.
        values.put("port", mPort);
        values.put("identity_id", mIdentityId);
        return values;
    }

    public String getType() {
        return mType;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getPort() {
        return mPort;
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Long identityId) {
        mIdentityId = identityId;
    }
}
