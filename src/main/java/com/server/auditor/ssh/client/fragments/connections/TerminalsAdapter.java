/*
 * Feeds connection rows to a RecyclerView, with each item's stable id equal to its connection id.
 * Every row uses the same layout and ConnectionViewHolder. The selection-mode, headers and details
 * flags are read when a holder is created, so changing them affects only holders created later,
 * for example after a view type change. The constructor also reads the saved colour scheme name
 * into a static field.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmenex.terminal.attr.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.n.BaseViewHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;
import com.server.auditor.ssh.client.utils.connection.ConnectionTagsFormatter;

import java.util.List;

class TerminalsAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    /**
     * Adds a plain item click to the ItemActionCallback callbacks; it is handed to every view
     * holder.
     */
    interface TerminalsRecyclerListener extends ItemActionCallback {
        void onItemClick(int position);
    }

    static class TerminalItem {
        TerminalItem(ActiveConnection connection) {
            this.connection = connection;
        }

        ActiveConnection connection;
    }

    /**
     * The constructor stores the caller's list itself, so the list shows changes to it after the
     * adapter is notified.
     */
    private List<TerminalItem> items;
    private ConnectionTagsFormatter terminalTheme;
    private boolean selectionMode2;
    /**
     * Row animation delay in milliseconds, default 300, read back by fragments through getDelay.
     */
    private long delay = 300;
    private TerminalsRecyclerListener listener;
    private boolean showHeaders = true;
    private boolean showDetails = false;

    /**
     * Static and shared by all adapters; each new adapter overwrites it with
     * "color_scheme_settings" or the fallback scheme name.
     */
    static String colorScheme;

    TerminalsAdapter(List<TerminalItem> items, TerminalsRecyclerListener listener) {
        this.items = items;
        this.listener = listener;
        colorScheme = AdapterRegistry.getInstance().getSharedPreferences().getString("color_scheme_settings",
                ColorSchemes.getFallbackName());
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids need each connection id to be unique within the list.
        return items.get(position).connection.getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Using a different view type per mode keeps RecyclerView from reusing holders built for
        // the other mode, so a switch creates holders with the new flag.
        if (selectionMode2)
            return 1;
        else
            return 0;
    }

    public long getDelay() {
        return delay;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createItemHolder.
        bindItem((BaseViewHolder<TerminalItem>) holder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public BaseViewHolder<TerminalItem> createItemHolder(ViewGroup parent, int type) {
        // Built once per adapter, on the first holder creation.
        if (terminalTheme == null) {
            terminalTheme = new ConnectionTagsFormatter(parent.getContext());
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.terminals_recycler_item, parent, false);
        return new ConnectionViewHolder(v, listener,
                selectionMode2,
                showHeaders, showDetails);
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void bindItem(BaseViewHolder<TerminalItem> holder, int position) {
        holder.bind(items.get(position), isSelected(position));
    }

    void setSelectionMode(boolean selection) {
        selectionMode2 = selection;
    }

    public void setShowHeaders(boolean showHeaders) {
        this.showHeaders = showHeaders;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
