/*
 * Feeds a RecyclerView a mixed list of section headers, hosts and groups, using each ListItem's
 * type (-1 header, 0 host, 1 group) as the view type. Stable ids are string hashes of a type
 * prefix and the model id, so rows keep their identity across updates. Host rows show highlighted
 * titles and tags. Unless compact is set, they also show an active-connection count whose arrow
 * opens a popup to connect, switch to a session or close sessions. Highlight terms set on the
 * adapter are pushed into host holders at bind time and read directly by group holders; row events
 * go to the ItemActionCallback.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.fragments.n.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.n.SelectableViewHolder;
import com.server.auditor.ssh.client.fragments.n.TitleViewHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionSlot;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.utils.TextHighlighter;
import com.server.auditor.ssh.client.utils.connection.ConnectionTagsFormatter;

import java.text.MessageFormat;
import java.util.List;

public class HostListAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    private long headerId = 300L;
    /**
     * Passed to host holders as showInfo; when true, they skip the active-connection details. Only
     * holders created after a change see the new value.
     */
    private boolean compact = false;
    /**
     * The list passed to the constructor is kept as is, and positions index straight into it, so
     * any change to it needs the matching RecyclerView notify call.
     */
    private List<ListItem> items;
    private ItemActionCallback callback;

    private ConnectionTagsFormatter helper;

    /**
     * May be null; holders treat null or empty as no highlighting.
     */
    private String[] highlightTerms;

    private BaseGroupsFragment.HostPickerMode listMode;

    /**
     * Hashes "group" plus the database id, so a host and a group with the same numeric id hash
     * different strings; the int hash is widened to long. A null group yields -1.
     */
    private long groupStableId(GroupDBModel model) {
        if (model == null)
            return -1;

        return ("group" + model.getIdInDatabase()).hashCode();
    }

    /**
     * Uses the same scheme with a "host" prefix; a null host yields 0.
     */
    private long hostStableId(Host model) {
        if (model == null)
            return 0;
        return ("host" + model.getId()).hashCode();
    }

    private String[] getHighlightTerms() {
        return highlightTerms;
    }

    /**
     * Holds one of a group, a host or a header, set by whichever constructor was used.
     */
    public static class ListItem {
        public GroupDBModel group;
        public Host host;
        String header;

        public ListItem(GroupDBModel group) {
            this.group = group;
        }

        public ListItem(Host host) {
            this.host = host;
        }

        public ListItem(String header) {
            this.header = header;
        }

        /**
         * A non-empty header wins, then a host; anything else counts as a group, including an item
         * built with an empty header string.
         */
        public int getItemType() {
            if (!TextUtils.isEmpty(header)) {
                return -1;
            }

            if (host != null) {
                return 0;
            }

            return 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ListItem)) {
                return false;
            }

            ListItem item = (ListItem) obj;
            // super.equals is Object's identity check, so this is true only when obj is this very
            // instance and the type and host or group checks also pass.
            return super.equals(obj) &&
                    getItemType() == item.getItemType()
                    && (host != null && host.equals(item.host) || host == null && item.host == null && group != null && group.equals(item.group));
        }
    }

    public long getHeaderId() {
        return headerId;
    }

    /**
     * Inflates both the row layout and the header layout on every call and uses the one that
     * matches the type: 0 builds a host holder, 1 a group holder, and anything else a header
     * holder. The compact flag and list mode are captured when the holder is created.
     */
    public BaseViewHolder<ListItem> createHolder(ViewGroup parent, int viewType) {
        if (helper == null) {
            helper = new ConnectionTagsFormatter(parent.getContext());
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        View header = inflater.inflate(R.layout.header, parent, false);

        BaseViewHolder result;
        switch (viewType) {
            case 0:
                result = new HostViewHolder(layout, callback, listMode, compact);
                break;
            case 1:
                result = new GroupViewHolder(layout, callback);
                break;
            default:
                result = new HeaderViewHolder(header);
        }

        return (BaseViewHolder<ListItem>) result;
    }

    public void setHeaderId(long headerId) {
        this.headerId = headerId;
    }

    public void setListMode(BaseGroupsFragment.HostPickerMode listMode) {
        this.listMode = listMode;
    }

    /**
     * Host holders get the current highlight terms just before binding, so a change of terms shows
     * on the next rebind; the selection flag comes from SelectableAdapter.
     */
    public void bindHolder(BaseViewHolder<ListItem> holder, int position) {
        if (getItemViewType(position) == 0) {
            HostViewHolder hvh = (HostViewHolder) holder;
            String[] terms = getHighlightTerms();
            hvh.setTerms(terms);
        }
        holder.bind(items.get(position), isSelected(position));
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * setHasStableIds must be set before any observer is registered, which calling it in the
     * constructor ensures; with it set, RecyclerView tracks rows by getItemId.
     */
    HostListAdapter(List<ListItem> items, ItemActionCallback callback) {
        super();
        this.items = items;
        this.callback = callback;
        setHasStableIds(true);
    }

    public void setHighlightTerms(String[] terms) {
        highlightTerms = terms;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        ListItem item = items.get(position);

        if (item.getItemType() == -1) {
            // A header's id is the hash of its text, so two headers with the same text share an
            // id.
            return item.header.hashCode();
        } else if (item.getItemType() == 0) {
            return hostStableId(item.host);
        } else {
            return groupStableId(item.group);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder<ListItem>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Shows the header text and ignores the selection flag.
     */
    private static class HeaderViewHolder extends TitleViewHolder<ListItem> {

        HeaderViewHolder(View header) {
            super(header);
        }

        @Override
        public void bind(ListItem item, boolean selected) {
            getTitleView().setText(item.header);
        }
    }

    private static class HostViewHolder extends SelectableViewHolder {

        /**
         * Each host holder builds its own formatter from the row's context.
         */
        ConnectionTagsFormatter helper;
        String[] terms;

        BaseGroupsFragment.HostPickerMode listMode;

        TextView infoView;

        /**
         * Holds the adapter's compact flag; when true, bindHostDetails is skipped and the row
         * shows only its title, icon and tags.
         */
        boolean showInfo;

        HostViewHolder(View view, ItemActionCallback callback, BaseGroupsFragment.HostPickerMode listMode, boolean showInfo) {
            super(view, callback);
            helper = new ConnectionTagsFormatter(view.getContext());
            this.listMode = listMode;
            this.infoView = (TextView) view.findViewById(R.id.additional_clickable_info);
            this.showInfo = showInfo;
        }

        /**
         * Resets the row to its idle look, then counts this host's active connections. Any counted
         * connection whose slot exists but has no session, or a disconnected one, shows the
         * progress view. A non-zero count switches to the active icon and replaces the tag footer
         * with the active label. The info view then shows the count with an arrow that opens the
         * connection menu, unless the count is zero or the list is in SFTP mode.
         */
        private void bindHostDetails(Host host) {
            Context context = itemView.getContext();
            // Holders are recycled, so the progress view and icon must be reset here; otherwise a
            // row last bound to an active host would keep its spinner and icon.
            this.getProgressView().setVisibility(View.GONE);

            this.getIconImage().setImageDrawable(HostIconResolver.fromOsModelType(host.getOsModelType()).getInactiveIcon(context));
            int count = 0;
            List<ActiveConnection> connections = SessionManager.getInstance().getActiveConnections();
            for (ActiveConnection connection : connections) {
                if (connection.getHostId() != null && connection.getHostId().equals(host.getId())) {
                    count++;

                    SessionSlot slot = SessionManager.getInstance().getSessionSlot((int) connection.getId());
                    if (slot != null && (slot.getSession() == null || !slot.getSession().isConnected())) {
                        this.getProgressView().setVisibility(View.VISIBLE);
                    }
                }
            }

            if (count > 0) {
                this.getIconImage().setImageDrawable(HostIconResolver.fromOsModelType(host.getOsModelType()).getIcon(context));
                this.getFooterText().setText(R.string.active);
                this.getFooterText().setTypeface(null, Typeface.NORMAL);
            }

            // INVISIBLE, unlike GONE, keeps the info view's space in the layout.
            if (count == 0 || listMode == BaseGroupsFragment.HostPickerMode.SFTP) {
                this.infoView.setVisibility(View.INVISIBLE);
                return;
            }

            String number = String.valueOf(count);
            // The trailing "a" is a placeholder character that the drop-down arrow image replaces
            SpannableString spannableString = new SpannableString(number + "a");

            Drawable drawableArrow = ContextCompat.getDrawable(this.infoView.getContext(), R.drawable.ic_arrow_drop_down_black_24dp);
            // Without bounds the drawable would measure zero, and the ImageSpan would draw
            // nothing.
            drawableArrow.setBounds(0, 0, drawableArrow.getIntrinsicWidth(), drawableArrow.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawableArrow);
            // The span covers only the placeholder: for a count of 3 the text is "3a" and the span
            // runs from 1 to 2.
            spannableString.setSpan(span, number.length(), number.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            this.infoView.setText(spannableString);
            this.infoView.setVisibility(View.VISIBLE);
            // A fresh listener on each bind captures the host now shown in this row.
            this.infoView.setOnClickListener(new ConnectionMenuClickListener(host));
        }

        private void setTerms(String[] terms) {
            this.terms = terms;
        }

        @Override
        protected void bindItem(Object obj, boolean isSelected) {
            bindHostItem((ListItem) obj, isSelected);
        }

        /**
         * Builds the title with search matches highlighted, sets the active icon, and fills the
         * tag footer, which is hidden when empty. bindHostDetails, when it runs afterwards, may
         * then replace the icon and the footer.
         */
        protected void bindHostItem(ListItem item, boolean isSelected) {
            Context context = itemView.getContext();

            Host host = item.host;
            SpannableStringBuilder headerText = new SpannableStringBuilder(host.getHeaderText());
            if (terms != null && terms.length > 0) {
                headerText = TextHighlighter.highlightMatches(terms, headerText);
            }
            this.getHeaderText().setText(headerText);

            this.getIconImage().setImageDrawable(HostIconResolver.fromOsModelType(host.getOsModelType()).getIcon(context));
            SpannableStringBuilder messageText = this.helper.buildSpannableTags(host, terms);

            this.getFooterText().setText(messageText);
            if (TextUtils.isEmpty(messageText))
                this.getFooterText().setVisibility(View.GONE);
            else
                this.getFooterText().setVisibility(View.VISIBLE);

            if (!this.showInfo) {
                bindHostDetails(host);
            }
        }
    }

    /**
     * Opens a popup for one host. It holds a connect entry with id -1 and one entry for each
     * active connection of this host, using the connection id as the item id. When there is at
     * least one connection, it also holds a close entry with id -2.
     */
    private static class ConnectionMenuClickListener implements View.OnClickListener {
        private Host host;

        ConnectionMenuClickListener(Host host) {
            this.host = host;
        }

        @Override
        public void onClick(View view) {
            final  Context context = view.getContext();
            final PopupMenu popup = new PopupMenu(context, view);
            popup.getMenu().add(Menu.NONE, -1, 0, context.getString(R.string.connect));
            // Starts at 1 and rises with each listed connection, so after the loop it is the count
            // plus one: 1 means no connections, and 2 means exactly one.
            int index = 1;
            for (ActiveConnection connection : SessionManager.getInstance().getActiveConnections()) {
                if (this.host != null && connection.getHostId() != null && connection.getHostId().equals(this.host.getId())) {

                    String alias = connection.getAlias();
                    // Without an alias, SSH entries show user@host when the URI has user info, and
                    // otherwise the host; telnet entries show the host, and other types keep the
                    // empty alias.
                    if (TextUtils.isEmpty(alias)) {
                        switch (connection.getType()) {
                            case ssh:
                            case both_ssh_telnet:
                                if (connection.getUri() != null && !TextUtils.isEmpty(connection.getUri().getUserInfo())) {
                                    alias = String.format("%s@%s", connection.getUri().getUserInfo(), connection.getHost());
                                } else {
                                    alias = connection.getHost();
                                }
                                break;
                            case telnet:
                                alias = connection.getHost();
                                break;
                        }
                    }
                    String text;
                    // From the second entry on, the position is appended: two connections to a
                    // host labelled box give "box" and "box  (2)".
                    if (index > 1) {
                        text = String.format("%s  (%d)", alias, index);
                    } else {
                        text = String.format("%s", alias);
                    }
                    popup.getMenu().add(Menu.NONE, (int) connection.getId(), 0, text);
                    index++;
                }
            }
            if (index != 1) {
                // Exactly one connection gets the singular close text; more than one gets the
                // close-all text.
                String closeText = context.getString(index == 2 ? R.string.close_connection : R.string.close_all_connection);
                popup.getMenu().add(Menu.NONE, -2, 0, closeText);
            }
            // -2 closes every session of this host, -1 starts a new connection and shows it, and
            // any other id opens the terminal of that session.
            popup.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == -2) {
                    SessionManager manager = SessionManager.getInstance();
                    manager.closeHostSessions(host);
                } else if (menuItem.getItemId() == -1) {
                    ConnectionLauncher.connectAndShow(context, host);
                } else {
                    ConnectionLauncher.openSessionTerminal(context, menuItem.getItemId());
                }
                return true;
            });
            popup.show();
        }
    }

    /**
     * Non-static, unlike the host holder, so it reads the adapter's highlight terms directly when
     * binding.
     */
    private class GroupViewHolder extends SelectableViewHolder {
        GroupViewHolder(View view, ItemActionCallback callback) {
            super(view, callback);
        }

        @Override
        protected void bindItem(Object obj, boolean isSelected) {
            bindGroup((ListItem) obj, isSelected);
        }

        protected void bindGroup(ListItem item, boolean isSelected ) {
            Context context = itemView.getContext();

            GroupDBModel group = item.group;

            SpannableStringBuilder header = new SpannableStringBuilder(group.getTitle());
            if (getHighlightTerms() != null && getHighlightTerms().length > 0) {
                header = TextHighlighter.highlightMatches(getHighlightTerms(), header);
            }

            this.getHeaderText().setText(header);

            // MessageFormat fills the hosts_plurals pattern with the group's nested host count.
            String footerText = MessageFormat.format(context.getResources().getString(R.string.hosts_plurals), group.getCountAllNestedHosts());
            this.getFooterText().setText(footerText);

            this.getIconImage().setImageDrawable(HostIconResolver.GROUP.getIcon(context));
        }
    }
}
