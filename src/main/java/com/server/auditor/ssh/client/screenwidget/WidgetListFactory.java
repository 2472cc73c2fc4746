/*
 * Supplies the rows of the home screen widget list. onDataSetChanged rebuilds the items when the
 * widget is enabled: first the active sessions, then all saved hosts sorted by the stored sort
 * choice. getViewAt turns each WidgetItem into a RemoteViews row with click extras, which
 * SaListWidgetProvider reads when a row or its close button is tapped. Each group marks only its
 * first row to show a section header.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.comparators.HostAddressComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostNameComparator;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.groups.GroupSortHelper;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.connection.ConnectionTagsFormatter;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;
import com.server.auditor.ssh.client.utils.sort.SortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final Map<SortType, Comparator<Host>> SORT_COMPARATORS =
            new HashMap<>();

    static {
        SORT_COMPARATORS.put(SortType.ByName, new HostNameComparator());
        SORT_COMPARATORS.put(SortType.ByDate, new HostAddressComparator());
    }

    /**
     * Rebuilt on each onDataSetChanged; row positions index straight into this list.
     */
    private List<WidgetItem> items = new ArrayList<>();
    private Context context;
    private SharedPreferences preferences;
    private ConnectionTagsFormatter hostLabelFormatter;

    public WidgetListFactory(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.hostLabelFormatter = new ConnectionTagsFormatter(context);
    }

    /**
     * Adds one Terminals row per active session, titled by its alias or else by the authority of
     * its URI. For the icon, it reloads all saved hosts for each session and applies group SSH
     * config to each. It then takes the active icon of the host whose id matches the session's
     * host id.
     */
    private void addConnections(List<ActiveConnection> connections) {
        if (connections == null)
            return;

        // Only the group's first row shows the header; with three sessions, only the first gets
        // headerVisible true.
        boolean isHeaderRaised = true;

        for (ActiveConnection connection : connections) {

            long connectionId = connection.getId();
            WidgetItem item = new WidgetItem();

            if (!TextUtils.isEmpty(connection.getAlias()))
                item.setTitle(connection.getAlias());
            else
                item.setTitle(connection.getUri().getAuthority());

            List<Host> hosts = AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter();
            for (Host host : hosts) {
                SshGroupConfigPatcher.applySshConfig(host);

                if ((connection.getHostId() != null && connection.getHostId().equals(host.getId())))
                    item.setIcon(HostIconResolver.forOsModel(host.getOsModelType()).getActiveIcon(context));
            }

            item.setType(WidgetItem.ItemType.Terminals);
            item.setConnection(connection);
            // The long id is narrowed to int, the type used for the click extras.
            item.setConnectionId((int) connectionId);

            if (isHeaderRaised) {
                item.setHeaderVisible(true);
                isHeaderRaised = false;
            }

            items.add(item);
        }
    }

    /**
     * Adds one Hosts row per saved host, sorted first and titled by alias or else address. Each
     * active session whose host id matches raises the row's count, so two sessions on a host give
     * the active icon and the footer "Active: 2". A host with no session gets the inactive icon
     * and its tags text as footer.
     */
    private void addHosts(List<ActiveConnection> connections) {

        List<Host> hosts = AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter();
        Collections.sort(hosts, getComparator());
        boolean isHeaderRaised = true;

        for (Host host : hosts) {

            WidgetItem item = new WidgetItem();

            SshGroupConfigPatcher.applySshConfig(host);

            String name = host.getAlias();
            if (TextUtils.isEmpty(host.getAlias()))
                name = host.getHost();

            item.setTitle(name);
            item.setConnection(host);
            item.setType(WidgetItem.ItemType.Hosts);

            if (isHeaderRaised) {
                item.setHeaderVisible(true);
                isHeaderRaised = false;
            }

            item.setActiveCount(0);

            boolean wasConnectionFound = false;

            if (connections != null) {
                for (ActiveConnection connection : connections) {

                    if (connection.getHostId() != null &&
                            connection.getHostId().equals(item.getConnection().getId())) {

                        item.setIcon(HostIconResolver.forOsModel(host.getOsModelType()).getActiveIcon(context));

                        item.setActiveCount(item.getActiveCount() + 1);
                        item.setFooter(
                                String.format(
                                        Locale.getDefault(),
                                        "Active: %d",
                                        item.getActiveCount()
                                )
                        );

                        wasConnectionFound = true;
                    }
                }
            }

            if (!wasConnectionFound) {
                item.setIcon(HostIconResolver.forOsModel(host.getOsModelType()).getInactiveIcon(context));
                item.setFooter(hostLabelFormatter.buildTagsText(host));
            }

            items.add(item);
        }
    }

    protected Comparator<Host> getComparator() {
        return SORT_COMPARATORS.get(getSortType());
    }

    protected SortType getSortType() {
        // The preference holds an enum constant name and falls back to GroupSortHelper's default.
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        String uri = preferences.getString("hosts_sort_type", GroupSortHelper.defaultSortType.name());
        return SortType.valueOf(uri);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews widgetListView = new RemoteViews(context.getPackageName(), R.layout.home_screen_widget_list_item);

        // A position past the end gets a blank row instead of an exception.
        if (position >= items.size())
            return widgetListView;

        WidgetItem widgetItem = items.get(position);

        widgetListView.setTextViewText(R.id.header_text, widgetItem.getTitle());
        widgetListView.setImageViewBitmap(R.id.icon_image,
                drawableToBitmap(widgetItem.getIcon()));
        widgetListView.setTextViewText(R.id.footer_text, widgetItem.getFooter());

        if (items.get(position).isHeaderVisible()) {
            widgetListView.setViewVisibility(R.id.tvHeaderListItem, View.VISIBLE);
            // The header text is the enum constant name, "Hosts" or "Terminals".
            widgetListView.setTextViewText(R.id.tvHeaderListItem,
                    items.get(position).getType().toString());
        } else
            widgetListView.setViewVisibility(R.id.tvHeaderListItem, View.GONE);


        Intent fillInIntent = new Intent();
        // Session rows show a close button whose own fill-in intent carries connection_close_item,
        // while the row itself carries active_connection_item. Host rows hide the button but keep
        // its space. They carry host_item only when the connection has a host id.
        if (widgetItem.getType() == WidgetItem.ItemType.Terminals) {
            widgetListView.setViewVisibility(R.id.button_more, View.VISIBLE);
            widgetListView.setImageViewResource(R.id.button_more, R.drawable.ic_action_close_widget);
            fillInIntent.putExtra("active_connection_item", widgetItem.getConnectionId());

            Intent closeActiveConnectionIntent = new Intent();
            closeActiveConnectionIntent.putExtra("connection_close_item",
                    widgetItem.getConnectionId());
            widgetListView.setOnClickFillInIntent(R.id.button_more, closeActiveConnectionIntent);
        } else {
            widgetListView.setViewVisibility(R.id.button_more, View.INVISIBLE);

            if (widgetItem.getConnection().getHostId() != null)
                fillInIntent.putExtra("host_item", widgetItem.getConnection().getHostId());
        }

        // These extras are merged into the template set by SaListWidgetProvider.setClickIntents,
        // whose action_on_click broadcast then branches on them.
        widgetListView.setOnClickFillInIntent(R.id.llHomeScreenListViewItem, fillInIntent);

        return widgetListView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {

    }

    /**
     * Items are cleared in both branches, so a disabled widget shows its empty view. Both adders
     * get the same connections list, fetched once before the thread starts. join blocks until
     * loading finishes, so the list is complete when this returns. An interrupt ends the wait
     * early, keeping whatever rows were added by then.
     */
    @Override
    public void onDataSetChanged() {
        boolean enabled = preferences.getBoolean("is_widget_enabled", false);
        if (enabled) {
            this.items.clear();
            final List<ActiveConnection> connections = SessionManager.getInstance().getActiveConnections();
            Thread add = new Thread() {
                public void run() {
                    addConnections(connections);
                    addHosts(connections);
                }
            };
            add.start();
            try {
                add.join();
            } catch (InterruptedException e) {
            }
        } else
            this.items.clear();
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap, because
     * setImageViewBitmap takes a Bitmap, not a Drawable.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
