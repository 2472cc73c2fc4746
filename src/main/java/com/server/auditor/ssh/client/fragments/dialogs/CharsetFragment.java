package com.server.auditor.ssh.client.fragments.dialogs;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the character set of a connection among those the platform supports.
 * The charset the host would get without a choice of its own is marked as the default.
 */
public class CharsetFragment extends ListPickerFragment<String> {

    private String defaultCharset = "UTF-8";

    public void setDefaultCharset(String defaultCharset) {
        // Null or empty keeps the current default, which is UTF-8 until changed.
        if (!TextUtils.isEmpty(defaultCharset)) {
            this.defaultCharset = defaultCharset;
        }
    }

    @Override
    protected List<String> getItems() {
        // Canonical names, in the sorted order of the map returned by availableCharsets.
        return new ArrayList<>(Charset.availableCharsets().keySet());
    }

    @Override
    protected CharSequence getLabel(String charset) {
        // Compared ignoring case, so "utf-8" still marks "UTF-8".
        return charset.equalsIgnoreCase(defaultCharset)
                ? String.format("%s (default)", charset)
                : charset;
    }

    @Override
    protected CharSequence getTitle() {
        return "Charset";
    }
}
