/*
 * Holds one saved login identity (title, username, password, optional ssh key reference and a
 * visibility flag) and moves it between database rows, ContentValues and the app-level Identity
 * object. Rows come in through the Cursor constructor and go out through toContentValues, and
 * SyncableModel handles the sync columns on both paths. In models read from the database,
 * mSshKeyId is a local key id. getIdentityDBModelWithExternalReferences swaps it for the key's
 * server id when one exists. convertToIdentity looks the key up by local id, so it should be given
 * a model that still holds the local id.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Identity;

public class IdentityDBModel extends SyncableModel {

    private String mTitle;
    private String mUsername;
    private String mPassword;
    /**
     * Nullable: null means no key is attached, and both lookup methods then skip the key adapter.
     */
    private Long mSshKeyId;
    private boolean mIsVisible;

    public IdentityDBModel() {
    }

    public IdentityDBModel(String username, String password, String title, boolean isVisible) {
        mUsername = username;
        mPassword = password;
        mTitle = title;
        mIsVisible = isVisible;
    }

    public IdentityDBModel(String username, String password, String title, Long sshKeyId, boolean isVisible) {
        // Chains to the four-argument constructor so the common fields are set in one place, then
        // adds the key reference.
        this(username, password, title, isVisible);
        mSshKeyId = sshKeyId;
    }

    public IdentityDBModel(String username, String password, String title, long idOnServer, int status,
                           String updatedAt, boolean isVisible) {
        super(idOnServer, updatedAt, status);
        mUsername = username;
        mPassword = password;
        mTitle = title;
        mIsVisible = isVisible;
    }

    public IdentityDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mUsername = cursor.getString(cursor.getColumnIndex("username"));
        mPassword = cursor.getString(cursor.getColumnIndex("password"));
        mSshKeyId = HostDBModel.getLongOrNull(cursor, "ssh_key_id");
        // The flag is stored as 1 or 0; any other stored value reads as not visible.
        mIsVisible = cursor.getInt(cursor.getColumnIndex("is_visible")) == 1;
    }

    /**
     * Model whose ssh key reference points at the server id of the key, where the server knows it.
     */
    public static IdentityDBModel getIdentityDBModelWithExternalReferences(Cursor cursor) {
        IdentityDBModel model = new IdentityDBModel(cursor);
        // Example: local key 7 known to the server as 42 gives a model with ssh key id 42; a key
        // that is missing locally or has server id -1 leaves the local id in place.
        if (model.mSshKeyId != null) {
            SshKeyDBModel key = AdapterRegistry.getInstance().getSshKeyDbAdapter().getItemByLocalId(model.mSshKeyId);
            if (key != null && key.getIdOnServer() != -1) {
                model.mSshKeyId = key.getIdOnServer();
            }
        }
        return model;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("username", mUsername);
        values.put("password", mPassword);
        values.put("ssh_key_id", mSshKeyId);
        values.put("is_visible", mIsVisible);
        return values;
    }

    public Identity convertToIdentity() {
        SshKeyDBModel sshKey = null;
        if (mSshKeyId != null) {
            // If the local key row is gone, the lookup gives null and the Identity is built with
            // null as its key.
            sshKey = AdapterRegistry.getInstance().getSshKeyDbAdapter().getItemByLocalId(mSshKeyId);
        }
        return new Identity(mTitle, mUsername, mPassword, sshKey, mId, mIsVisible);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public Long getSshKeyId() {
        return mSshKeyId;
    }

    public void setSshKeyId(Long sshKeyId) {
        mSshKeyId = sshKeyId;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }
}
