/*
 * Binds the entries of a SuggestionsFilter to three row types: connection rows (view type 0), hint
 * rows (2) and section headers (-1). Both clickable row types read the item at the holder's
 * current adapter position and pass it to an ItemClickListener. Binding receives the filter's
 * tokens and filter flag, so rows can highlight matches and show details while searching. Stable
 * ids come from connection data, keys, texts or header title ids, so RecyclerView can match rows
 * across notifyDataSetChanged calls.
 */
package com.server.auditor.ssh.client.fragments.suggestions.adapter;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.IconProvider;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.SuggestionsFilter;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionSlot;

/**
 * Reads items straight from the shared SuggestionsFilter; the owner must call notifyDataSetChanged
 * after each change to it.
 */
public class SuggestionsAdapter extends RecyclerView.Adapter {

    public interface ItemClickListener {
        void onItemClick(SuggestionItem connection);
        boolean onItemLongClick(SuggestionItem connection);
    }

    final private SuggestionsFilter data;
    private ItemClickListener listener;

    public SuggestionsAdapter(SuggestionsFilter data, ItemClickListener listener) {
        this.data = data;
        this.listener = listener;
        // Stable ids let RecyclerView keep views for unchanged items when the whole data set is
        // reported as changed.
        setHasStableIds(true);
    }

    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * query holds the filter's tokens for highlighting; withDetails is the filter's enabled
         * flag.
         */
        public abstract void bind(SuggestionItem connection, String[] query, boolean withDetails);
    }

    private static class TextViewHolder extends BaseViewHolder {

        TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(android.R.id.text1);
        }

        @Override
        public void bind(SuggestionItem item, String[] query, boolean withDetails) {
            // Header rows show only the item's section title resource.
            textView.setText(item.getTitleResId());
        }
    }

    private static class HintViewHolder extends TextViewHolder {

        HintViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(SuggestionItem item, String[] query, boolean withDetails) {
            // Hint rows show the item text, formatted with the search tokens.
            textView.setText(item.formatText(query));
        }
    }

    private static class ConnectionViewHolder extends BaseViewHolder {

        View progressView;
        ImageView iconView;
        TextView headerView;
        TextView footerView;

        ConnectionViewHolder(View itemView) {
            super(itemView);
            progressView = itemView.findViewById(R.id.progress_view);
            iconView = (ImageView) itemView.findViewById(R.id.icon_image);
            headerView = (TextView) itemView.findViewById(R.id.header_text);
            footerView = (TextView) itemView.findViewById(R.id.footer_text);
            // Footer is italic for the whole life of the holder, so bind never needs to set it
            // again.
            footerView.setTypeface(null, Typeface.ITALIC);
        }

        @Override
        public void bind(SuggestionItem item, String[] query, boolean withDetails) {

            // Colour and enabled state are reset on every bind because holders are recycled and
            // may have been greyed out for the discovery entry.
            headerView.setTextColor(
                    ContextCompat.getColor(headerView.getContext(), R.color.primary_text));

            itemView.setEnabled(true);

            // The discovery entry is disabled while its text is the in-progress string set by the
            // fragment during a search; the key literal matches the fragment's NSD_SEARCH_KEY.
            if ("Start Bonjour (DNS-SD) search".equals(item.getKey()) && item.getText().equals(itemView.getContext().getString(R.string.discovering_local_hosts))) {
                itemView.setEnabled(false);
                headerView.setTextColor(
                        ContextCompat.getColor(headerView.getContext(), R.color.secondary_text));
            }
            headerView.setText(item.formatText(query));
            IconProvider iconProvider = item.getIconProvider();
            CharSequence subtitleText = item.formatSubtitle(query, withDetails);
            if (iconProvider != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(iconProvider.getDrawable(iconView.getContext()));
            } else
                iconView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(subtitleText)) {
                footerView.setVisibility(View.GONE);
            } else {
                footerView.setVisibility(View.VISIBLE);
                footerView.setText(subtitleText);
            }

            progressView.setVisibility(View.GONE);
            // A spinner is shown when an active connection to the same host has a slot whose
            // session is missing or not yet connected; the loop stops at the first such slot.
            if (item.getConnection() != null) {
                if (item.getConnection().getHostId() != null) {
                    for (ActiveConnection activeConnection : SessionManager.getInstance().getActiveConnections()) {
                        if (item.getConnection().getHostId().equals(activeConnection.getHostId())) {
                            SessionSlot slot = SessionManager.getInstance().getSlot(
                                    (int) activeConnection.getId());
                            if (slot != null && (slot.getSession() == null || !slot.getSession().isConnected())) {
                                progressView.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Type 0 rows get click handlers on an inner clickable layout, type 2 rows on the whole
        // row; any other type is a header with no handlers.
        if (viewType == 0) {
            View postitem =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_item, parent, false);
            final ConnectionViewHolder holder = new ConnectionViewHolder(postitem);
            postitem.findViewById(R.id.clickable_layout).setOnClickListener(view -> {
                int position = holder.getAdapterPosition();
                // The position is checked against NO_POSITION and the current count because the
                // item may have been removed between layout and the click.
                if (listener != null && position != RecyclerView.NO_POSITION && data.getCount() > position) {
                    listener.onItemClick(data.getItem(position));
                }
            });
            postitem.findViewById(R.id.clickable_layout).setOnLongClickListener(view -> {
                int position = holder.getAdapterPosition();
                // Short-circuit order makes the long click count as handled only when the listener
                // accepts it.
                return listener != null && position != RecyclerView.NO_POSITION && data.getCount() > position &&
                        listener.onItemLongClick(data.getItem(position));
            });
            return holder;
        } else if (viewType == 2) {
            View postitem =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_hint_item, parent, false);
            final HintViewHolder holder = new HintViewHolder(postitem);
            postitem.setOnClickListener(view -> {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION && data.getCount() > position) {
                    listener.onItemClick(data.getItem(position));
                }
            });
            postitem.setOnLongClickListener(view -> {
                int position = holder.getAdapterPosition();
                return listener != null && position != RecyclerView.NO_POSITION && data.getCount() > position &&
                        listener.onItemLongClick(data.getItem(position));
            });
            return holder;
        } else {
            View section =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_header, parent, false);
            return new TextViewHolder(section);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder)holder, position);
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        // Binds with the filter's current tokens and enabled flag, so a new query needs only
        // notifyDataSetChanged to redraw highlights.
        holder.bind(data.getItem(position), data.getTokens(), data.isFilterEnabled());
    }

    @Override
    public int getItemCount() {
        return data.getCount();
    }

    @Override
    public long getItemId(int position) {

        // Starts from the current nanoTime value, which is kept only when none of the branches
        // below applies.
        long id = System.nanoTime();
        int type = getItemViewType(position);
        SuggestionItem item = data.getItem(position);

        if (type == 0 && item.getConnection() != null) {
            // A saved connection uses its database id; id 0 is treated as not saved and falls
            // through to a derived id.
            id = item.getConnection().getId();

            if (id == 0) {
                // Builds a key from host and alias plus path for local connections or type name
                // and port for ssh and telnet, e.g. host "srv", alias "web", ssh port 2200 gives
                // "srvwebssh2200", whose hashCode is the id.
                StringBuilder builder = new StringBuilder();
                Connection connection = item.getConnection();

                builder.append(connection.getHost());
                builder.append(connection.getAlias());

                if (connection.getType() == ConnectionType.local){
                    builder.append(connection.getLocalProperties().getLocalPath());
                }

                else if (connection.getType() == ConnectionType.ssh){
                    builder.append(ConnectionType.ssh.name());
                    builder.append(connection.getSafeSshProperties().getPortOrDefaultValue());
                }

                else if (connection.getType() == ConnectionType.telnet){
                    builder.append(ConnectionType.telnet.name());
                    builder.append(connection.getSafeTelnetProperties().getPortOrDefaultValue());
                }

                id = builder.toString().hashCode();
            }

        } else if (type == 0 && !TextUtils.isEmpty(item.getKey())) {
            // Non-connection rows such as the discovery entry use the hash of their key.
            id = item.getKey().hashCode();
        } else if (type == 2) {
            id = item.getText().hashCode();
        } else if (type == -1) {
            // The title id is positive, so header ids lie above the int range that the
            // hashCode-based ids fall in.
            id = Long.MAX_VALUE - item.getTitleResId();
        }

        return id;
    }

    @Override
    public int getItemViewType(int position) {
        // Hint takes precedence over header, and everything else is a regular row.
        if (data.getItem(position).isHint()) {
            return 2;
        } else
            return data.getItem(position).isHeader() ? -1 : 0;
    }

}
