/*
 * Gson fills one dictionary entry with a command string and its integer rating, which stays 0 when
 * an entry has no rating key.
 */
package com.server.auditor.ssh.client.synchronization.api.models.autocomplete;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the bundled autocomplete dictionaries (res/raw/*_dictionary.json).
 */
public class DictionaryItem {

    @SerializedName("command")
    private String mCommand;

    @SerializedName("rating")
    private int mRating;

    public String getCommand() {
        return mCommand;
    }

    public int getRating() {
        return mRating;
    }
}
