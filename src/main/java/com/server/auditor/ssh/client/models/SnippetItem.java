/*
 * Carries a snippet's title, script, id and two run flags, built directly, from a SnippetDBModel
 * row, or by copying another item. A parcel holds the fields in a fixed order that the Parcel
 * constructor reads back in the same order.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;

/**
 * App model of a snippet: a titled script sent to a terminal (as a startup snippet of a config,
 * from the snippets panel, or run on several hosts).
 */
public class SnippetItem implements Parcelable {

    private String mTitle;
    private String mScript;
    private long mId;
    private boolean mCloseAfterRun;
    /**
     * Starts true, so every constructor except the Parcel and copy ones leaves the snippet set to
     * run.
     */
    private boolean mExecute = true;

    /**
     * A snippet with no title; UsedHost uses it with id -1 for a history item's startup command.
     */
    public SnippetItem(String script, long id) {
        this(null, script, id);
    }

    public SnippetItem(String title, String script, long id) {
        mTitle = title;
        mScript = script;
        mId = id;
    }

    public SnippetItem(String title, String script, long id, boolean closeAfterRun) {
        this(title, script, id);
        mCloseAfterRun = closeAfterRun;
    }

    public SnippetItem(SnippetDBModel dbModel) {
        // The row's expression becomes the script, and its default close-after-run flag is taken
        // over.
        this(dbModel.getTitle(), dbModel.getExpression(), dbModel.getIdInDatabase(),
                dbModel.getCloseAfterRunDefault());
    }

    public SnippetItem(SnippetItem other) {
        this(other.mTitle, other.mScript, other.mId, other.mCloseAfterRun);
        // The chained constructor leaves the run flag at true, so it has to be copied separately.
        mExecute = other.mExecute;
    }

    protected SnippetItem(Parcel in) {
        mTitle = in.readString();
        mScript = in.readString();
        mId = in.readLong();
        mCloseAfterRun = in.readByte() != 0;
        mExecute = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mScript);
        dest.writeLong(mId);
        dest.writeByte((byte) (mCloseAfterRun ? 1 : 0));
        dest.writeByte((byte) (mExecute ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SnippetItem> CREATOR = new Creator<SnippetItem>() {
        @Override
        public SnippetItem createFromParcel(Parcel in) {
            return new SnippetItem(in);
        }

        @Override
        public SnippetItem[] newArray(int size) {
            return new SnippetItem[size];
        }
    };

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getScript() {
        return mScript;
    }

    /**
     * Only the script and the run flag can be changed after construction.
     */
    public void setScript(String script) {
        mScript = script;
    }

    public boolean isCloseAfterRun() {
        return mCloseAfterRun;
    }

    /**
     * Whether the script is followed by a newline (run) rather than just typed into the terminal.
     */
    public boolean isExecute() {
        return mExecute;
    }

    public void setExecute(boolean execute) {
        mExecute = execute;
    }
}
