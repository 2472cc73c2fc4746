/*
 * Holds the data for one row of the widget list; WidgetListFactory fills it and reads it back when
 * drawing the row. A row is either a saved host or an open terminal session, as ItemType tells.
 * The constant names double as the section header text on the first row of each group.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.graphics.drawable.Drawable;

import com.server.auditor.ssh.client.models.connections.Connection;

public class WidgetItem {

    public enum ItemType {
        Hosts,
        Terminals
    }

    private String title;
    private Drawable icon;
    private boolean headerVisible;
    private ItemType type;
    /**
     * Starts empty rather than null, so a row whose footer is never set renders blank text.
     */
    private CharSequence footer = "";
    private int activeCount;
    private Connection connection;
    /**
     * Set only for Terminals rows; it carries the session id used by the open and close taps.
     */
    private int connectionId;

    public String getTitle() {
        return title;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public Drawable getIcon() {
        return icon;
    }

    public ItemType getType() {
        return type;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public CharSequence getFooter() {
        return footer;
    }

    public Connection getConnection() {
        return connection;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }


    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
    }

    public void setFooter(CharSequence footer) {
        this.footer = footer;
    }
}
