/*
 * Drives the home screen widget: it builds the layout, binds the list to SaListRemoteViewsService,
 * and turns taps into activity launches. Every clickable part broadcasts back to this provider
 * with its own action. onReceive maps that action, plus any fill-in extras from list rows, to an
 * intent for SshNavigationDrawerActivity, or it closes a session. onUpdate also registers this
 * instance for action_send_connections, so the app can ask every placed widget to redraw.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;

public class SaListWidgetProvider extends AppWidgetProvider {

    /**
     * Rebuilds one widget instance. When is_widget_enabled is false, the empty-view text becomes a
     * notice that opens the pro screen on tap; otherwise it shows the plain empty-list text.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId) {
        boolean isWidgetEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_widget_enabled", false);

        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.home_screen_widget);
        setRemoteAdapter(widget, context, appWidgetId);
        if (!isWidgetEnabled) {
            widget.setTextViewText(R.id.tvEmptyView, context.getString(R.string.lock_widget_list_text));

            Intent learnMoreIntent = new Intent(context, SaListWidgetProvider.class);
            learnMoreIntent.setAction("action_learn_more_pro");
            PendingIntent learnMorePendingIntent = PendingIntent.getBroadcast(context, 0, learnMoreIntent, 0);
            widget.setOnClickPendingIntent(R.id.tvEmptyView, learnMorePendingIntent);
        } else widget.setTextViewText(R.id.tvEmptyView, context.getString(R.string.empty_widget_list));

        setClickIntents(widget, context);
        setQuickConnectClick(widget, context);
        appWidgetManager.updateAppWidget(appWidgetId, widget);
        // Makes the list fetch its rows again, which runs WidgetListFactory.onDataSetChanged.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvList);
    }

    /**
     * One broadcast template serves both the list rows and the header. Rows add their own extras
     * through fill-in intents. The header sends none, so in onReceive it falls through to opening
     * the main screen.
     */
    private void setClickIntents(RemoteViews widget, Context context) {
        Intent on_all_click = new Intent(context, SaListWidgetProvider.class);
        on_all_click.setAction("action_on_click");
        PendingIntent elementClickPending = PendingIntent.getBroadcast(context, 0,
                on_all_click, 0);

        // Set the pending intent template for the list
        widget.setPendingIntentTemplate(R.id.lvList, elementClickPending);
        widget.setOnClickPendingIntent(R.id.llWidgetHeader, elementClickPending);
    }

    private void setRemoteAdapter(RemoteViews views, Context context, int appWidgetId) {
        // Specify the service to provide data for the collection widget.  Note that we need to
        // embed the appWidgetId via the data otherwise it will be ignored.
        final Intent intent = new Intent(context, SaListRemoteViewsService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(appWidgetId, R.id.lvList, intent);

        // Set the empty view to be displayed if the collection is empty.  It must be a sibling
        // view of the collection view.
        views.setEmptyView(R.id.lvList, R.id.tvEmptyView);
    }

    /**
     * Tapping the quick connect icon broadcasts action_quick_connect_click, which onReceive turns
     * into opening quick connect.
     */
    private void setQuickConnectClick(RemoteViews views, Context context) {
        Intent quickConnectIntent = new Intent(context, SaListWidgetProvider.class);
        quickConnectIntent.setAction("action_quick_connect_click");
        PendingIntent quickConnectPendingIntent = PendingIntent.getBroadcast(context, 0, quickConnectIntent, 0);
        views.setOnClickPendingIntent(R.id.ImageViewQuickConnect, quickConnectPendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The base class dispatches the standard widget broadcasts, such as updates, before the
        // custom actions below are checked.
        super.onReceive(context, intent);
        Intent launchIntent = new Intent();
        PendingIntent clickPending = null;
        // Redraws every placed instance of this widget, which in turn makes each list reload.
        if (intent.getAction().equals("action_send_connections")) {
            ComponentName widgetComponentName = new ComponentName(context, SaListWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponentName);
            for (int appWidgetId : widgetIds) {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                updateWidget(context, widgetManager, appWidgetId);
            }
        } else if (intent.getAction().equalsIgnoreCase("action_on_click")) {
            // Row extras are checked in order, with -1 meaning the extra is absent. A host id
            // opens a connection to that host, and an active connection id opens that session. A
            // close id closes that session without launching anything. A tap with none of them
            // opens the main screen.
            if (intent.getLongExtra("host_item", -1) != -1) {
                launchIntent.putExtra("host_item", intent.getLongExtra("host_item", -1));
                launchIntent.setAction("action_connect_to_host");
                launchIntent.setClass(context, SshNavigationDrawerActivity.class);
                // FLAG_ONE_SHOT lets this pending intent be sent only once.
                clickPending = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
            } else if (intent.getIntExtra("active_connection_item", -1) != -1) {
                launchIntent.putExtra("active_connection_item",
                        intent.getIntExtra("active_connection_item", -1));
                launchIntent.setAction("action_connect_to_current");
                launchIntent.setClass(context, SshNavigationDrawerActivity.class);
                clickPending = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
            } else {
                if (intent.getIntExtra("connection_close_item", -1) == -1) {
                    launchIntent.setClass(context, SshNavigationDrawerActivity.class);
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    clickPending = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
                } else {
                    SessionManager.getInstance().closeConnection(intent.getIntExtra("connection_close_item", -1), true);
                }
            }
        } else if (intent.getAction().equals("action_learn_more_pro")) {
            launchIntent.setClass(context, SshNavigationDrawerActivity.class);
            launchIntent.setAction("action_open_pro");
            clickPending = PendingIntent.getActivity(context, 0, launchIntent, 0);
        } else if (intent.getAction().equals("action_quick_connect_click")) {
            launchIntent.setClass(context, SshNavigationDrawerActivity.class);
            launchIntent.setAction("action_open_quick_connect");
            clickPending = PendingIntent.getActivity(context, 0, launchIntent, 0);
        }
        // Only branches that built an intent launch anything; the close branch and unmatched
        // actions leave clickPending null.
        if (clickPending != null) {

            try {
                clickPending.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.appwidget.action.APPWIDGET_UPDATE");
        filter.addAction("action_send_connections");

        // Registering on the application context keeps this instance receiving
        // action_send_connections after onUpdate returns. Each call to onUpdate registers it
        // again.
        TermiusApplication.getAppContext().registerReceiver(this, filter);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
