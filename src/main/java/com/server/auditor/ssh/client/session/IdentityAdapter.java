/*
 * RecyclerView adapter that lists saved identities so one can be picked during a connection. The
 * list is read from the identity database adapter only in the constructor, so database changes
 * show up only in a new adapter. Each row shows the title, or the username when the title is
 * empty, next to a fixed identity icon. Icon and text share one tint: accent for rows the
 * SelectableAdapter base reports as selected, primary text otherwise. Clicks report the row's
 * current adapter position to the ItemClickListener.
 */
package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;

import java.util.List;

public class IdentityAdapter extends SelectableAdapter {

    private List<Identity> identities;
    private ItemClickListener clickListener;
    private LayoutInflater inflater;
    private int accentColor;
    private int primaryTextColor;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    IdentityAdapter(Context context, ItemClickListener listener) {
        inflater = LayoutInflater.from(context);
        identities = AdapterRegistry.getInstance().getIdentityDbAdapter().getItemsForBaseAdapter();
        this.clickListener = listener;
        this.accentColor = context.getResources().getColor(R.color.accent);
        this.primaryTextColor = context.getResources().getColor(R.color.primary_text);
        // Stable ids come from getItemId, which is each identity's database id, so RecyclerView
        // can keep rows matched across data-set changes.
        setHasStableIds(true);
    }

    public Identity getIdentity(int position) {
        return identities.get(position);
    }

    @Override
    public int getItemCount() {
        return identities.size();
    }

    @Override
    public long getItemId(int position) {
        return identities.get(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because viewType is ignored and every holder is built by
        // createItemViewHolder from a single layout.
        bindItemViewHolder((IdentityViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public IdentityViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View itemView = inflater.inflate(R.layout.identity_list_item, parent, false);
        final IdentityViewHolder holder = new IdentityViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time rather than captured at bind time, so it stays
                // correct after items move. NO_POSITION, which a holder reports while being
                // removed, is skipped.
                int position = holder.getAdapterPosition();
                if (clickListener != null && position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    public void bindItemViewHolder(IdentityViewHolder holder, int position) {
        Identity identity = getIdentity(position);
        holder.titleView.setText(identity.getTitle().isEmpty() ? identity.getUsername() : identity.getTitle());
        holder.iconView.setImageResource(R.drawable.ic_identity_black);
        int colorScheme = isSelected(position) ? accentColor : primaryTextColor;
        holder.iconView.setColorFilter(colorScheme, PorterDuff.Mode.SRC_IN);
        holder.titleView.setTextColor(colorScheme);
    }

    static class IdentityViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView titleView;

        IdentityViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
