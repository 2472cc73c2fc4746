/*
 * Feeds a RecyclerView with known hosts, each shown as one selectable row with the host address as
 * header and an optional label underneath. Every position uses the same KnownHostViewHolder, which
 * forwards row actions to the shared ItemActionCallback. Binding pairs the item with its selection
 * state from SelectableAdapter.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.n.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.n.SelectableViewHolder;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;

import java.util.List;

class KnownHostsAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    private List<KnownHostItem> items;
    private String filter;
    private long animationDuration = 300;
    private ItemActionCallback listener;

    KnownHostsAdapter(List<KnownHostItem> items, ItemActionCallback listener) {
        // The list is held by reference, so the count and bindings follow whatever it holds when
        // the RecyclerView asks.
        this.items = items;
        this.listener = listener;
    }

    public BaseViewHolder<KnownHostItem> createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        LinearLayout rowContainer = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item, parent, false);

        // The view type is not consulted, so all rows use the same layout and holder.
        BaseViewHolder<KnownHostItem> viewHolder = new KnownHostViewHolder(rowContainer, listener);
        return viewHolder;
    }

    public void bindItemViewHolder(BaseViewHolder<KnownHostItem> holder, int position) {
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemViewHolder as a BaseViewHolder, so the raw cast holds.
        bindItemViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    void setFilter(String filter) {
        this.filter = filter;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    private static class KnownHostViewHolder extends SelectableViewHolder {

        KnownHostViewHolder(View itemView, ItemActionCallback listener) {
            super(itemView, listener);
        }

        protected void bindKnownHost(KnownHostItem item, boolean isSelected) {
            KnownHost knownHost = item.host;
            // Brackets around the host are removed for display, so "[example.com]:2222" shows as
            // "example.com:2222".
            String host = knownHost.getHost().replace("[", "").replace("]", "");
            getHeaderText().setText(host);
            getIconImage().setImageResource(R.drawable.ic_known_hosts_circle);
            getFooterText().setText(item.label);
            // Long labels are ellipsized at the end.
            getFooterText().setEllipsize(TextUtils.TruncateAt.END);
            // Visibility is set both ways because holders are recycled. Otherwise a row without a
            // label, bound after one with a label, would keep showing the old footer. GONE also
            // removes the footer's space from the row.
            if (TextUtils.isEmpty(item.label)) {
                getFooterText().setVisibility(View.GONE);
            } else {
                getFooterText().setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void bindItem(Object item, boolean isSelected) {
            bindKnownHost((KnownHostItem) item, isSelected);
        }
    }


    /**
     * Pairs a KnownHost with its footer text, and a null or empty label hides the footer.
     */
    static class KnownHostItem {
        KnownHost host;
        String label;

        KnownHostItem(KnownHost host, String label) {
            this.host = host;
            this.label = label;
        }
    }
}
