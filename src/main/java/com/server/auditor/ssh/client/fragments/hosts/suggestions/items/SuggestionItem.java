package com.server.auditor.ssh.client.fragments.hosts.suggestions.items;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.server.auditor.ssh.client.icons.IconProvider;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.Locale;

/**
 * One row of the quick connect suggestions: a connection (host, history entry, LAN host), a command hint
 * ("ssh [user@]host[:port]") or an action (LAN discovery). Items belong to the group named by their title
 * resource, under which a {@link SectionHeader} is shown.
 */
public class SuggestionItem {

    private final Connection connection;
    private final int groupTitleResId;
    private final IconProvider iconProvider;
    private final String key;
    private final String title;
    private final boolean hint;
    private String text;

    SuggestionItem(Connection connection, int groupTitleResId, IconProvider iconProvider, String key,
                   String text, String title, boolean hint) {
        this.connection = connection;
        this.groupTitleResId = groupTitleResId;
        this.iconProvider = iconProvider;
        this.key = key;
        this.text = text;
        this.title = title;
        this.hint = hint;
    }

    public Connection getConnection() {
        return connection;
    }

    public int getGroupTitleResId() {
        return groupTitleResId;
    }

    /**
     * Returns the same value as getGroupTitleResId().
     */
    public int getTitleResId() {
        return groupTitleResId;
    }

    public IconProvider getIconProvider() {
        return iconProvider;
    }

    public String getKey() {
        return key;
    }

    /** What is shown in the row. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** What goes into the quick connect field when the item is picked for editing. */
    public CharSequence getTitle() {
        // Falls back to the text, then to "", so this never returns null.
        return title != null ? title : (text != null ? text : "");
    }

    public boolean isHint() {
        return hint;
    }

    public boolean isHeader() {
        return false;
    }

    /** "user@host:port" of a connection, empty for other items. */
    protected String getAddress() {
        // Command hints, actions and headers have no connection, so their address is empty and
        // only text and title can match.
        if (connection == null) {
            return "";
        }
        StringBuilder address = new StringBuilder();
        SshProperties ssh = connection.getSshProperties();
        if (ssh != null && !TextUtils.isEmpty(ssh.getUser())) {
            address.append(ssh.getUser()).append('@');
        }
        address.append(connection.getHost() != null ? connection.getHost() : "");
        if (ssh != null && ssh.getPort() != null && ssh.getPort() != 0 && ssh.getPort() != 22) {
            address.append(':').append(ssh.getPort());
        }
        return address.toString();
    }

    /** Whether a word typed in the quick connect field is found in the item. */
    public boolean matches(String token) {
        // A null or empty token matches every item.
        if (TextUtils.isEmpty(token)) {
            return true;
        }
        String lowerToken = token.toLowerCase(Locale.getDefault());
        String haystack = (getText() + " " + getTitle() + " " + getAddress()).toLowerCase(Locale.getDefault());
        return haystack.contains(lowerToken);
    }

    /**
     * A null value counts as empty. A null query returns the value with no styling.
     */
    private static CharSequence highlight(String value, String[] query) {
        SpannableStringBuilder builder = new SpannableStringBuilder(value != null ? value : "");
        if (query == null || builder.length() == 0) {
            return builder;
        }
        String lower = builder.toString().toLowerCase(Locale.getDefault());
        for (String token : query) {
            if (TextUtils.isEmpty(token)) {
                continue;
            }
            String lowerToken = token.toLowerCase(Locale.getDefault());
            // Matching ignores case. Every occurrence of each token is made bold.
            int start = lower.indexOf(lowerToken);
            while (start >= 0) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + lowerToken.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the end of the match, so matches never overlap.
                // Example: "aaa" with token "aa" gets one span, at 0 to 2.
                start = lower.indexOf(lowerToken, start + lowerToken.length());
            }
        }
        return builder;
    }

    /** The row's text with the typed words in bold. */
    public CharSequence formatText(String[] query) {
        return highlight(getText(), query);
    }

    /** The connection's address under the row (when details are asked for, or it differs from the text). */
    public CharSequence formatSubtitle(String[] query, boolean withDetails) {
        String address = getAddress();
        // Empty when there is no address. Also empty when details are off and the address is the
        // same as the row text, so it is not shown twice.
        if (TextUtils.isEmpty(address) || (!withDetails && address.equals(getText()))) {
            return "";
        }
        return highlight(address, query);
    }
}
