/*
 * Represents one known-hosts entry (host name, public key, optional marker and comment) stored as
 * a synchronized row. Equality and hashing use only the host name and public key. Two entries for
 * the same host and key therefore match whatever their marker, comment or ids.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class KnownHostsDBModel extends SyncableModel {

    private String mHostname;
    private String mPublicKey;
    private String mMarker;
    private String mComment;

    public KnownHostsDBModel(String hostname, String publicKey) {
        mHostname = hostname;
        mPublicKey = publicKey;
    }

    public KnownHostsDBModel(String hostname, String publicKey, String marker, String comment, long idOnServer,
                             int status, String updatedAt) {
        super(idOnServer, updatedAt, status);
        mHostname = hostname;
        mPublicKey = publicKey;
        mMarker = marker;
        mComment = comment;
    }

    public KnownHostsDBModel(Cursor cursor) {
        super(cursor);
        mHostname = cursor.getString(cursor.getColumnIndex("hostname"));
        mPublicKey = cursor.getString(cursor.getColumnIndex("public_key"));
        mMarker = cursor.getString(cursor.getColumnIndex("marker"));
        mComment = cursor.getString(cursor.getColumnIndex("comment"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("hostname", mHostname);
        values.put("public_key", mPublicKey);
        values.put("marker", mMarker);
        values.put("comment", mComment);
        return values;
    }

    public String getHostname() {
        return mHostname;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getMarker() {
        return mMarker;
    }

    public String getComment() {
        return mComment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KnownHostsDBModel)) {
            return false;
        }
        KnownHostsDBModel other = (KnownHostsDBModel) o;
        // TextUtils.equals treats two nulls as equal, so entries with a null host name and the
        // same key are equal.
        return TextUtils.equals(mHostname, other.mHostname) && TextUtils.equals(mPublicKey, other.mPublicKey);
    }

    @Override
    public int hashCode() {
        // Example: hostname "a" (hash 97) and public key null give 31 * 97 + 0 = 3007; the fields
        // mirror equals, so equal entries get equal hashes.
        return 31 * (mHostname != null ? mHostname.hashCode() : 0) + (mPublicKey != null ? mPublicKey.hashCode() : 0);
    }
}
