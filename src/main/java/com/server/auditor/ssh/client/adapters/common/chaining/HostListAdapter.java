/*
 * Shows hosts in a RecyclerView, one row per host with its OS icon and header text. The adapter
 * keeps its own list, and rows bind by position, so list order is display order. addHost puts a
 * host at the top and redraws every row. setHosts copies another list in, and clear empties the
 * list and reports the removed range.
 */
package com.server.auditor.ssh.client.adapters.common.chaining;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class HostListAdapter extends RecyclerView.Adapter<HostListAdapter.HostViewHolder> {

    private Context context;
    /**
     * This list is never reassigned, only cleared and refilled, so it never holds a reference to
     * the caller's list.
     */
    private List<Host> hosts = new ArrayList<>();

    public HostListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public HostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chaining_hosts_list_item, parent, false);
        return new HostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HostViewHolder holder, int position) {
        Host h = hosts.get(position);
        // The icon is looked up from the host's OS model type on every bind.
        Drawable icon = OsIconFactory.getIcon(h.getOsModelType()).getDrawable(context);
        holder.icon.setImageDrawable(icon);
        holder.label.setText(h.getHeaderText());
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes whenever addHost inserts a host above it.
        return position;
    }

    @Override
    public int getItemCount() {
        return hosts.size();
    }

    public void addHost(Host host) {
        // Index 0 puts the newest host first and shifts every existing row down by one;
        // notifyDataSetChanged redraws all rows.
        hosts.add(0, host);
        notifyDataSetChanged();
    }

    public class HostViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView label;

        public HostViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.hostImageView);
            label = (TextView) view.findViewById(R.id.hostTextView);
        }
    }

    public void setHosts(List<Host> hosts) {
        this.hosts.clear();
        // This copies the elements and posts no change notification itself.
        this.hosts.addAll(hosts);
    }

    public void clear() {
        // The size is read before clearing because the removal notice needs the old count; three
        // hosts report positions 0 to 2 as removed.
        int count = hosts.size();
        hosts.clear();
        notifyItemRangeRemoved(0, count);
    }
}
