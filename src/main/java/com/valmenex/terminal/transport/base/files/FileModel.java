/*
 * Holds one directory entry: its name, an ls-style long listing line, size, directory and link
 * flags and permission bits, built from SFTP listing entries or passed in directly. On the first
 * getField call the long line is split into tokens and cached, and owner and date text are built
 * from fixed token positions and cached too. Entries order by name through compareTo.
 */
package com.valmenex.terminal.transport.base.files;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.List;

public class FileModel implements Comparable<Object>{
    private String name;
    private String longName;
    private long size;
    private boolean directory;
    private int permissions;
    /**
     * Non-empty tokens of longName, packed to the front by the first getField call; slots after
     * the last token stay null.
     */
    private String[] parts;
    private String owner;
    private String date;
    private boolean link;

    public FileModel(String name, String longName, SftpATTRS attrs) {
        // Copies size, directory flag, permission bits and link flag out of the SFTP attributes.
        this(name, longName, attrs.getSize(), attrs.isDir(), attrs.getPermissions(), attrs.isLink());
    }

    public FileModel(String name, String longName, long size, boolean isDirectory, int permissions) {
        // Entries built through this constructor are never marked as links.
        this(name, longName, size, isDirectory, permissions, false);
    }

     public FileModel(String name, String longName, long size, boolean isDirectory, int permissions, boolean link) {
        this.name = name;
        this.longName = longName;
        this.size = size;
        this.directory = isDirectory;
        this.permissions = permissions;
        this.link = link;
    }

    public static FileModel fromLsEntry(@NonNull ChannelSftp.LsEntry lsEntry) {
        return new FileModel(lsEntry.getFilename(), lsEntry.getLongname(), lsEntry.getAttrs());
    }

    /**
     * Appends one model per listing entry to fileModels and returns that same list.
     */
    public static List<FileModel> addEntries(@NonNull List<ChannelSftp.LsEntry> lsEntries, @NonNull List<FileModel> fileModels) {
        for (ChannelSftp.LsEntry lsEntry : lsEntries) fileModels.add(fromLsEntry(lsEntry));
        return fileModels;
    }

    public String getName() {
        return name;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLink() {
        return link;
    }

    /**
     * Field 0 is token 0, field 1 is tokens 1 to 3 joined, field 2 is token 4 and field 3 is
     * tokens 5 to 7. For "-rw- 1  -  -   1234  Mar 05 2021" these are "-rw-", "1 - -", "1234" and
     * "Mar 05 2021". Other indexes give "", and so does any exception, such as an index past the
     * tokens.
     */
    public String getField(int i) {
        try {
            if (parts == null) {
                // Splitting on single spaces leaves empty strings wherever spaces repeat; the loop
                // below drops them.
                String[] temp = longName.split("\\ ");
                parts = new String[temp.length];
                int position = 0;
                for (int j = 0; j < temp.length; ++j) {
                    String s = temp[j];
                    if (!TextUtils.isEmpty(s)) {
                        parts[position] = s;
                        ++position;
                    }
                }
            }

            switch (i) {
                case 0:
                    return parts[0];
                case 1:
                    return getOwner();
                case 2:
                    return parts[4];
                case 3:
                    return getDate();
                default:
                    return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    private String getDate() {
        if (date == null) {
            date = parts[5] + " " + parts[6] + " " + parts[7];
        }
        return date;
    }

    private String getOwner() {
        if (owner == null) owner = parts[1] + " " + parts[2] + " " + parts[3];
        return owner;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    @Override
    public int compareTo(Object another) {
        if (!(another instanceof FileModel))
            throw new ClassCastException("a decendent of FileModel must be given.");
        return name.compareTo(((FileModel) another).getName());
    }
}
