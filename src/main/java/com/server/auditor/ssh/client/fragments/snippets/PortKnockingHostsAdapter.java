/*
 * Shows hosts being port-knocked as selectable RecyclerView rows, one view type per row. Each
 * HostItem pairs a Host with knock progress: in-progress and success flags, knocked and total
 * counts, and a reactive-streams Subscription. Code outside the adapter changes those fields and
 * rebinds. HostViewHolder then shows one of three states: in progress, success or failure. Row ids
 * are the host ids, and a tap on a row's info text reports that row's position to the
 * ItemActionCallback.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.n.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.n.SelectableViewHolder;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;
import com.server.auditor.ssh.client.utils.connection.ConnectionTagsFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.reactivestreams.Subscription;

public class PortKnockingHostsAdapter extends SelectableAdapter {
    /**
     * Replaced by the list passed to the constructor and used by reference, so changes the caller
     * makes to that list show up after a notify call.
     */
    private List<HostItem> items = new ArrayList<>();
    private long animationDuration = 300;
    private ItemActionCallback clickListener;
    private View emptyView;

    private ConnectionTagsFormatter statusIconHelper;

    PortKnockingHostsAdapter(List<HostItem> items, ItemActionCallback snippetItemClickListener) {
        this.items = items;
        this.clickListener = snippetItemClickListener;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId supplies
        // each host's id.
        setHasStableIds(true);
    }

    private void updateEmptyView() {
        // Does nothing until an empty view has been assigned; after that it is visible only while
        // there are zero items.
        if (emptyView == null) {
            return;
        }

        if (getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public static class HostItem {
        public Host host;
        private boolean inProgress = false;
        private boolean success = false;
        /**
         * Exposed through getProtocol; Subscription.cancel is the reactive-streams way to stop the
         * stream it belongs to.
         */
        private Subscription protocol = null;
        private int knockedCount = 0;
        private int totalCount = 0;

        public HostItem(Host host) {
            this.host = host;
        }

        /**
         * Every item reports type 0, so onCreateViewHolder always builds a HostViewHolder.
         */
        public int getViewType() {
            return 0;
        }

        public void setKnockedCount(int knockedCount) {
            this.knockedCount = knockedCount;
        }

        public void setProtocol(Subscription protocol) {
            this.protocol = protocol;
        }

        public void setInProgress(boolean inProgress) {
            this.inProgress = inProgress;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isInProgress() {
            return inProgress;
        }

        public boolean isSuccess() {
            return success;
        }

        public Subscription getProtocol() {
            return protocol;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof HostItem))
                return false;

            HostItem snippetItemWrapper = (HostItem) o;
            return super.equals(o)
                    && getViewType() == snippetItemWrapper.getViewType()
                    && host != null
                    && host.equals(snippetItemWrapper.host);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHostHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHostHolder is the only holder factory here, and it returns
        // HostViewHolder.
        bindHostHolder((BaseViewHolder<HostItem>) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Must fit the stable-id contract: the same host keeps the same id across updates.
        return items.get(position).host.getId();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    public BaseViewHolder<HostItem> createHostHolder(ViewGroup parent, int viewType) {
        // The empty view is refreshed only when a holder is created, not on every data change.
        updateEmptyView();
        // Created once, from the context of the first parent, and then reused.
        if (statusIconHelper == null) {
            statusIconHelper = new ConnectionTagsFormatter(parent.getContext());
        }

        LinearLayout cardView = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.port_knocking_hosts_recycler_item, parent, false);
        return new HostViewHolder(cardView, clickListener);
    }

    public void bindHostHolder(BaseViewHolder<HostItem> holder, final int position) {
        // The selection flag comes from SelectableAdapter's state for this position.
        holder.bind(items.get(position), isSelected(position));
    }

    static private class HostViewHolder extends SelectableViewHolder {
        View clickableLayout;
        View gridProgressView;
        View progressView3;
        TextView infoText;
        ConnectionTagsFormatter statusIconHelper;
        View exitStatusView;

        HostViewHolder(final View itemView, ItemActionCallback clickListener) {
            super(itemView, clickListener);
            clickableLayout = itemView.findViewById(R.id.clickable_layout);
            // Drops any click listener set on the row body; the info text gets its own listener
            // below.
            clickableLayout.setOnClickListener(null);

            statusIconHelper = new ConnectionTagsFormatter(itemView.getContext());

            infoText = (TextView) itemView.findViewById(R.id.additional_clickable_info);
            gridProgressView = itemView.findViewById(R.id.gridProgressView);
            progressView3 = itemView.findViewById(R.id.progress);
            exitStatusView = itemView.findViewById(R.id.exit_status);

            infoText.setOnClickListener((v) -> {
                int position = getAdapterPosition();
                // A row that is being removed or waiting for layout reports NO_POSITION, and that
                // tap is ignored.
                if (clickListener == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                clickListener.onClick(position, null);
            });
        }

        @Override
        protected void bindItem(Object item, boolean isSelected) {
            bindItem((HostItem) item, isSelected);
        }

        protected void bindItem(HostItem item, boolean isSelected) {
            Context context = itemView.getContext();
            Host host = item.host;
            SpannableStringBuilder hostTitle = new SpannableStringBuilder(host.getHeaderText());
            getHeaderText().setText(hostTitle);
            getIconImage().setImageDrawable(HostIconResolver.resolve(host.getOsModelType()).getPrimaryIcon(context));
            getFooterText().setText(host.getHeaderText());

            // Reset on every bind, because a recycled holder may still carry the tinted background
            // of the failure state.
            clickableLayout.setBackgroundResource(R.color.white);

            gridProgressView.setVisibility(View.VISIBLE);
            // Progress state: the spinner shows, the info text reads the uppercased cancel label,
            // and the footer counts up, for example "Knocked 2 from 5". The exit marker becomes
            // INVISIBLE so that it keeps its space.
            if(item.inProgress) {
                progressView3.setVisibility(View.VISIBLE);
                infoText.setText(infoText.getContext().getText(R.string.cancel).toString().toUpperCase());
                infoText.setVisibility(View.VISIBLE);
                getFooterText().setText(String.format(Locale.getDefault(), "Knocked %d from %d", item.knockedCount, item.totalCount));
                exitStatusView.setVisibility(View.INVISIBLE);
            } else {
                // Finished state: the secondary OS icon replaces the primary one. A new HostItem
                // has both flags false, so it is drawn in the failure state.
                getIconImage().setImageDrawable(HostIconResolver.resolve(host.getOsModelType()).getSecondaryIcon(context));
                progressView3.setVisibility(View.GONE);
                // On success the info text offers the uppercased connect label, and a success
                // circle marks the row.
                if(item.success) {
                    infoText.setText(infoText.getContext().getText(R.string.connect).toString().toUpperCase());
                    getFooterText().setText(R.string.port_knocking_success_state);
                    infoText.setVisibility(View.VISIBLE);
                    exitStatusView.setBackgroundResource(R.drawable.snippet_success_exit_code_circle);
                    exitStatusView.setVisibility(View.VISIBLE);
                } else {
                    infoText.setText("");
                    getFooterText().setText(R.string.port_knocking_error_state);
                    // INVISIBLE rather than GONE, so the row keeps its layout while no action is
                    // offered.
                    infoText.setVisibility(View.INVISIBLE);
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    exitStatusView.setVisibility(View.VISIBLE);
                    clickableLayout.setBackgroundResource(R.color.primary_light_b95);
                }
            }
        }
    }
}
