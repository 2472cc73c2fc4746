/*
 * Feeds a RecyclerView a mixed list of header, snippet and port-knocking rows, each wrapped in a
 * ListItem whose filled field decides its view type. Creating a holder picks a header holder or a
 * selectable holder for that type, and the selectable ones receive the ItemActionCallback. Binding
 * passes each row's selection state from SelectableAdapter. Stable IDs let the RecyclerView track
 * rows across updates, and port-knocking scripts are rewritten into readable step text for the
 * footer.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.n.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.n.SelectableViewHolder;
import com.server.auditor.ssh.client.fragments.n.TitleViewHolder;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;

import java.util.ArrayList;
import java.util.List;

public class SnippetTargetsAdapter extends SelectableAdapter {

    /**
     * The constructor replaces this with the caller's list, kept by reference.
     */
    private List<ListItem> items = new ArrayList<>();
    private ItemActionCallback clickListener;
    /**
     * Only stored and returned here; binding never reads it.
     */
    private long selectedId;

    SnippetTargetsAdapter(List<ListItem> items, ItemActionCallback listener) {
        this.items = items;
        this.clickListener = listener;
        // Stable IDs come from getItemId below.
        setHasStableIds(true);
    }

    public long getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder<SnippetTargetsAdapter.ListItem>) holder, position);
    }

    public void bindHolder(BaseViewHolder<ListItem> holder, int position) {
        // The selection state is SelectableAdapter's isSelected for this position.
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Called from the onCreateViewHolder implementation.
     */
    public BaseViewHolder<ListItem> createHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type outside the three ListItem constants; both layouts are
        // inflated on each call and the switch keeps one.
        BaseViewHolder<ListItem> holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout selectableView = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        View headerView = inflater.inflate(R.layout.header, parent, false);
        switch (viewType) {
            case ListItem.HEADER_ITEM:
                holder = new HeaderViewHolder(headerView);
                break;
            case ListItem.SNIPPET_ITEM:
                holder = new SnippetViewHolder(selectableView, clickListener);
                break;
            case ListItem.PORT_KNOCKING_ITEM:
                holder = new PortKnockingViewHolder(selectableView, clickListener);
                break;
        }
        return holder;
    }

    @Override
    public long getItemId(int position) {
        int itemViewType = getItemViewType(position);
        // Headers use their text's hash, so two headers with the same text share an ID; snippets
        // and port-knocking items use their own IDs.
        if (itemViewType == ListItem.HEADER_ITEM) {
            return (long) items.get(position).header.hashCode();
        } else if (itemViewType == ListItem.SNIPPET_ITEM) {
            return items.get(position).snippetItem.getId();
        } else {
            return items.get(position).portKnockingItem.getId();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    private static class HeaderViewHolder extends TitleViewHolder<ListItem> {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(ListItem item, boolean selected) {
            getTitleView().setText(item.header);
        }
    }

    private static class SnippetViewHolder extends SelectableViewHolder {
        SnippetViewHolder(View itemView, ItemActionCallback clickListener) {
            super(itemView, clickListener);
        }

        @Override
        protected void bindItem(Object item, boolean selected) {
            bind((ListItem) item, selected);
        }

        protected void bind(ListItem listItem, boolean selected) {
            SnippetItem item = listItem.snippetItem;
            getHeaderText().setText(item.getTitle());
            getFooterText().setText(item.getScript());
            // The footer is hidden when the script equals the title, so a snippet titled and
            // scripted "uptime" shows one line.
            if (item.getScript().equals(item.getTitle())) {
                getFooterText().setVisibility(View.GONE);
            } else {
                getFooterText().setVisibility(View.VISIBLE);
            }
            getIconImage().setImageResource(R.drawable.ic_snippet_circle);
        }
    }

    private static class PortKnockingViewHolder extends SelectableViewHolder {
        PortKnockingViewHolder(View itemView, ItemActionCallback clickListener) {
            super(itemView, clickListener);
        }

        @Override
        protected void bindItem(Object item, boolean selected) {
            bind((ListItem) item, selected);
        }

        /**
         * Turns a comma-separated "port:type" script into readable text: "22:TCP, 1000:P,53:udp"
         * becomes "tcp: 22, pause: 1000ms, udp: 53". Types match case-insensitively, and a port
         * that is not a number makes parseInt throw NumberFormatException.
         */
        private CharSequence parseKnockSequence(String script) {
            StringBuilder scriptBuilder = new StringBuilder();
            String[] steps = script.split(",");
            for (String step : steps) {
                // Doubled commas, as in "22:TCP,,80:UDP", give empty steps that are skipped.
                if (step.isEmpty()) continue;
                String[] elements = step.split(":");
                // A step made only of colons splits to an empty array, because split drops
                // trailing empty strings, and is skipped.
                if (elements.length <= 0) continue;
                // Adds a separator before every step after the first.
                if (scriptBuilder.length() > 0) {
                    scriptBuilder.append(", ");
                }
                int port = Integer.parseInt(elements[0].trim());
                if (elements.length == 2) {
                    String type = elements[1].trim();
                    if (type.equalsIgnoreCase("TCP")) {
                        scriptBuilder.append("tcp: ").append(port);
                    } else if (type.equalsIgnoreCase("UDP")) {
                        scriptBuilder.append("udp: ").append(port);
                    } else if (type.equalsIgnoreCase("P")) {
                        scriptBuilder.append("pause: ").append(port).append("ms");
                    } else {
                        // Any unknown type discards everything built so far and leaves the footer
                        // empty.
                        return "";
                    }
                }
            }
            return scriptBuilder;
        }

        protected void bind(ListItem listItem, boolean selected) {
            PortKnockingItem item = listItem.portKnockingItem;
            getHeaderText().setText(item.getTitle());
            getFooterText().setText(parseKnockSequence(item.getScript()));
            getIconImage().setImageResource(R.drawable.ic_port_knocking_circle);
        }
    }

    /**
     * Each constructor fills one field. getItemType checks the snippet first, then the
     * port-knocking item, and treats anything else as a header, so a null snippet or port-knocking
     * item gives a header-typed row.
     */
    public static class ListItem {
        public final static int SNIPPET_ITEM = 0;
        public final static int PORT_KNOCKING_ITEM = 1;
        public final static int HEADER_ITEM = -1;
        SnippetItem snippetItem;
        PortKnockingItem portKnockingItem;
        String header;

        public ListItem(SnippetItem item) {
            this.snippetItem = item;
        }

        public ListItem(PortKnockingItem item) {
            this.portKnockingItem = item;
        }

        public ListItem(String header) {
            this.header = header;
        }

        public int getItemType() {
            if (snippetItem != null) {
                return SNIPPET_ITEM;
            } else if (portKnockingItem != null) {
                return PORT_KNOCKING_ITEM;
            } else {
                return HEADER_ITEM;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ListItem)) return false;
            ListItem other = (ListItem) obj;
            return super.equals(obj) &&
                    getItemType() == other.getItemType() &&
                    (snippetItem != null && snippetItem.equals(other.snippetItem) ||
                            portKnockingItem != null && portKnockingItem.equals(other.portKnockingItem));
        }
    }
}
