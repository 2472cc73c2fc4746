/*
 * Holds the terminal settings of a local shell session as a syncable row. The cursor constructor
 * reads each setting through ConfigColumns, so a missing or NULL column becomes null.
 * toContentValues writes the same columns back after the base ones, so a read followed by a write
 * keeps every field. Each setting is a boxed type so that null can mean unset.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.SyncableModel;

/**
 * Settings of a local terminal; kept on the device only.
 */
public class LocalConfigDBModel extends SyncableModel {

    private String mColorScheme;
    private Integer mFontSize;
    private String mCharset;
    private String mLocalShellPath;
    private String mLocalShellArgc;
    private Long mStartupSnippetId;

    /**
     * Builds a model from values alone; nothing is read from the database, and the base part comes
     * from SyncableModel's no-argument constructor.
     */
    public LocalConfigDBModel(String colorScheme, Integer fontSize, String charset, String localShellPath,
                              String localShellArgc, Long startupSnippetId) {
        mColorScheme = colorScheme;
        mFontSize = fontSize;
        mCharset = charset;
        mLocalShellPath = localShellPath;
        mLocalShellArgc = localShellArgc;
        mStartupSnippetId = startupSnippetId;
    }

    public LocalConfigDBModel(Cursor cursor) {
        super(cursor);
        mColorScheme = ConfigColumns.getString(cursor, "color_schema");
        mFontSize = ConfigColumns.getInteger(cursor, "font_size");
        mCharset = ConfigColumns.getString(cursor, "charset");
        mLocalShellPath = ConfigColumns.getString(cursor, "local_shell_path");
        mLocalShellArgc = ConfigColumns.getString(cursor, "local_shell_argc");
        mStartupSnippetId = ConfigColumns.getLong(cursor, "start_up_snippet_id");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        // Column names must stay the same as in the cursor constructor, including the spelling
        // color_schema, or a stored value won't read back.
        values.put("color_schema", mColorScheme);
        values.put("font_size", mFontSize);
        values.put("charset", mCharset);
        values.put("local_shell_path", mLocalShellPath);
        values.put("local_shell_argc", mLocalShellArgc);
        values.put("start_up_snippet_id", mStartupSnippetId);
        return values;
    }

    public long getId() {
        return mId;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public String getLocalShellPath() {
        return mLocalShellPath;
    }

    public void setLocalShellPath(String localShellPath) {
        mLocalShellPath = localShellPath;
    }

    public String getLocalShellArgc() {
        return mLocalShellArgc;
    }

    /**
     * The shell arguments are kept joined by commas.
     */
    public void setLocalShellArgc(String[] localShellArgv) {
        // A null or empty array stores null rather than an empty string; for example, {"-l", "-i"}
        // becomes "-l,-i". getLocalShellArgc returns that joined text as it is, without splitting
        // it.
        mLocalShellArgc = localShellArgv == null || localShellArgv.length == 0
                ? null : TextUtils.join(",", localShellArgv);
    }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public void setStartupSnippetId(Long startupSnippetId) {
        mStartupSnippetId = startupSnippetId;
    }
}
