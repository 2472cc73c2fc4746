/*
 * Stores one tag title as a synchronized row and also serves as a sortable, selectable item.
 * Ordering and equality go by the title only, and the selection flag lives in memory only.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public class TagDBModel extends SyncableModel implements Comparable<TagDBModel> {

    private String mTitle;
    /**
     * Not written by toContentValues, and skipped by Java serialization because it is transient.
     */
    private transient boolean mIsSelected = false;

    public TagDBModel(String title) {
        mTitle = title;
    }

    public TagDBModel(String title, String updatedAt, long idOnServer, int status) {
        super(idOnServer, updatedAt, status);
        mTitle = title;
    }

    public TagDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    @Override
    public int compareTo(@NonNull TagDBModel other) {
        // A null title sorts as "", before any other title. Case is ignored, so "db" and "DB"
        // compare as 0, while equals, which is case-sensitive, tells them apart.
        String title = mTitle == null ? "" : mTitle;
        String otherTitle = other.mTitle == null ? "" : other.mTitle;
        return title.compareToIgnoreCase(otherTitle);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TagDBModel)) {
            return false;
        }
        return TextUtils.equals(mTitle, ((TagDBModel) o).mTitle);
    }

    @Override
    public int hashCode() {
        // Hashes the title alone, in line with equals; a null title hashes to 0.
        return mTitle != null ? mTitle.hashCode() : 0;
    }
}
