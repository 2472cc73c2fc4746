/*
 * Holds the shell path and argument list of a local terminal on top of the common terminal
 * settings, writes them to parcels after the base fields, and turns the config into a new local
 * config row. The arguments arrive as one comma-joined string and are kept split into an array.
 * Group settings for a local host are resolved through the SSH group patcher, so the merged
 * getters of a local config read SSH group values.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;

/**
 * Config of a local terminal: the shell to start and its arguments.
 */
public class LocalProperties extends ConnectionProperties {

    private String mLocalPath;
    private String[] mLocalArgv;

    public LocalProperties() {
    }

    public LocalProperties(String localPath) {
        mLocalPath = localPath;
    }

    /**
     * @param localArgv the shell arguments joined with ","
     */
    public LocalProperties(long dbId, String colorScheme, Integer fontSize, String charset,
                           SnippetItem startupSnippet, String localPath, String localArgv) {
        super(dbId, colorScheme, fontSize, charset, startupSnippet);
        mLocalPath = localPath;
        // An empty or null string gives a null array. "-l,-i" gives {"-l", "-i"}, and because
        // String.split drops trailing empty parts, "-l," gives just {"-l"}.
        mLocalArgv = TextUtils.isEmpty(localArgv) ? null : localArgv.split(",");
    }

    /**
     * Must read in the order that writeToParcel writes: the base fields, then the path, then the
     * argument array.
     */
    protected LocalProperties(Parcel in) {
        super(in);
        mLocalPath = in.readString();
        mLocalArgv = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mLocalPath);
        dest.writeStringArray(mLocalArgv);
    }

    public static final Creator<LocalProperties> CREATOR = new Creator<LocalProperties>() {
        @Override
        public LocalProperties createFromParcel(Parcel in) {
            return new LocalProperties(in);
        }

        @Override
        public LocalProperties[] newArray(int size) {
            return new LocalProperties[size];
        }
    };

    /**
     * A local host in a group takes the look of the group's SSH config.
     */
    @Override
    protected ConnectionProperties resolveGroupProperties(long groupId) {
        return SshGroupConfigPatcher.resolveSshProperties(groupId);
    }

    /**
     * The config as a new row of the local configs table.
     */
    public LocalConfigDBModel toDBModel() {
        // The id is not copied, so the model describes a new row rather than the row that mDbId
        // came from.
        LocalConfigDBModel model = new LocalConfigDBModel(null, null, null, null, null, null);
        model.setCharset(getCharset());
        model.setColorScheme(getColorScheme());
        model.setFontSize(getFontSize());
        model.setLocalShellPath(getLocalPath());
        model.setLocalShellArgc(getLocalArgv());
        // A snippet with an id of 0 or less is not stored yet, so it is left unlinked.
        if (mStartupSnippet != null && mStartupSnippet.getId() > 0) {
            model.setStartupSnippetId(mStartupSnippet.getId());
        }
        return model;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public String[] getLocalArgv() {
        return mLocalArgv;
    }
}
