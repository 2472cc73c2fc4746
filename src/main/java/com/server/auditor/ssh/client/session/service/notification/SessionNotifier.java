/*
 * Builds and posts the app's status-bar notifications for live sessions: one per chosen terminal
 * connection, one per active port-forwarding rule, a summary notification for the caller to post,
 * and a logout alert. The constructor registers three channels on Android O and later, and each
 * builder factory binds to one of those channels. Per-item notifications derive their ids by
 * hashing a type string plus an item id, so the show and cancel methods for the same item compute
 * the same id. Posting helpers quietly do nothing when the system notification manager is
 * unavailable.
 */
package com.server.auditor.ssh.client.session.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class SessionNotifier {
    /**
     * Fixed id made from the hash of a constant string; showLogoutNotification posts under it, so
     * a second logout message replaces the first instead of stacking.
     */
    public static final int persistentNotificationId = "Termius".hashCode();
    private final Context context;

    /**
     * Channels are created here, before any builder that refers to a channel id is used.
     */
    public SessionNotifier(final Context context) {
        this.context = context;
        createNotificationChannels();
    }

    /**
     * Hashes the type name joined with the id, e.g. type ssh and id 5 give "ssh5".hashCode(), so
     * equal ids of different connection types get different strings. String concatenation renders
     * an int and a long of equal value identically, so cancelConnectionNotification's int id
     * matches the long id used when showing.
     */
    private int connectionNotificationId(final Connection connection, final long id) {
        return (connection.getType().name() + id).hashCode();
    }

    /**
     * Falls back to the host whenever the alias is null or empty.
     */
    private String getConnectionTitle(final Connection connection) {
        final String alias = connection.getAlias();
        return TextUtils.isEmpty(alias)
                ? connection.getHost()
                : alias;
    }

    private void postNotification(final int notificationId,
                                  final NotificationCompat.Builder builder) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Both preferences default to true when unset; turning off either one hides the per-connection
     * and per-rule notifications.
     */
    private boolean shouldSuppressNotifications(final SharedPreferences defaultSharedPreferences) {
        return !defaultSharedPreferences.getBoolean("notification", true) ||
                !defaultSharedPreferences.getBoolean("expanded_notifications", true);
    }

    /**
     * Same scheme as connectionNotificationId but keyed on the rule's type string, e.g. "Local
     * Rule" with id 3 hashes "Local Rule3".
     */
    private int getRuleNotificationId(IPFRule rule) {
        return (rule.getType() + rule.getId()).hashCode();
    }

    /**
     * Channels exist only from API 26 on; older versions use the builders' priorities instead. For
     * main and terminals, importance is raised from NONE to LOW before the single
     * createNotificationChannels call, so LOW is what gets registered.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            NotificationChannel channel;
            final List<NotificationChannel> channels = new ArrayList<>();

            channel = new NotificationChannel(
                    "main_channel",
                    "Termius main channel", NotificationManager.IMPORTANCE_NONE);
            channel.setDescription("Termius main channel");
            channel.enableLights(false);
            channel.enableVibration(false);
            // The main channel shows no launcher badge; the terminals and logout channels do.
            channel.setShowBadge(false);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);

            final NotificationChannel terminalsChannel = new NotificationChannel(
                    "terminals_channel",
                    "Termius terminals channel", NotificationManager.IMPORTANCE_NONE);
            terminalsChannel.setDescription("Termius terminals channel");
            terminalsChannel.enableLights(false);
            terminalsChannel.enableVibration(false);
            terminalsChannel.setShowBadge(true);
            terminalsChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

            // The logout channel is the only one created with high importance, so its messages are
            // meant to interrupt rather than sit quietly in the shade.
            final NotificationChannel logoutChannel = new NotificationChannel(
                        "logout_channel",
                        "Termius logout channel", NotificationManager.IMPORTANCE_HIGH);
            logoutChannel.setDescription("Termius logout channel");
            logoutChannel.enableLights(false);
            logoutChannel.enableVibration(false);
            logoutChannel.setShowBadge(true);
            logoutChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            channels.add(channel);
            channels.add(terminalsChannel);
            channels.add(logoutChannel);

            notificationManager.createNotificationChannels(channels);
        }
    }

    /**
     * Produces non-ongoing, publicly visible builders on the terminals channel, so the user can
     * swipe them away. Callers later raise the priority from MIN to LOW.
     */
    private NotificationCompat.Builder createQuietTerminalsBuilder() {
        final NotificationCompat.Builder builder =  createTerminalsBuilder();
        builder.setOngoing(false)
                .setChannelId("terminals_channel")
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        return builder;
    }

    private NotificationCompat.Builder createMainBuilder() {
        return new NotificationCompat.Builder(context, "main_channel")
                .setSmallIcon(R.drawable.ic_statusbar);
    }

    private NotificationCompat.Builder createTerminalsBuilder() {
        return new NotificationCompat.Builder(context, "terminals_channel")
                .setSmallIcon(R.drawable.ic_statusbar);
    }

    private NotificationCompat.Builder createLogoutBuilder() {
        return new NotificationCompat.Builder(context, "logout_channel")
                .setSmallIcon(R.drawable.ic_statusbar);
    }

    /**
     * The returned Notification is built but not posted; the caller decides where to show it. The
     * click action prefers connections, then port forwarding, and otherwise falls back to SFTP
     * even when sftpCount is zero. Content text joins the non-zero lines with newlines in that
     * fixed order. For example, 0 connections, 2 rules and 1 SFTP session give action
     * VIEW_PORT_FORWARDING and text "<rules line>\n<sftp line>".
     */
    public Notification buildSummaryNotification(final SessionNotification notification,
                                                 final int connectionsCount,
                                                 final int sftpCount,
                                                 final int pfRulesCount) {
        final Intent intent = new Intent(context, SshNavigationDrawerActivity.class);
        final NotificationCompat.Builder builder = createMainBuilder();
        // Each addLine call feeds the expanded view; connectionsDescription keeps the same lines
        // as a single string for the collapsed content text.
        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
        inboxStyle.setBigContentTitle(context.getString(R.string.app_name));
        String  connectionsDescription = "";

        if (connectionsCount != 0) {
            connectionsDescription = String.format(context.getString(R.string.current_connections_1d), connectionsCount);
            inboxStyle.addLine(connectionsDescription);
            intent.setAction("VIEW_CONNECTIONS");
        } else if (pfRulesCount > 0) {
            intent.setAction("VIEW_PORT_FORWARDING");
        } else {
            intent.setAction("VIEW_SFTP");
        }

        if (pfRulesCount != 0) {
            final String pfRulesDescription = String
                    .format(context.getString(R.string.current_port_forwardings_1d), pfRulesCount);
            inboxStyle.addLine(pfRulesDescription);

            // The newline is added only when a line already precedes this one, so the text never
            // starts with a blank line.
            if (!TextUtils.isEmpty(connectionsDescription)) {
                connectionsDescription = connectionsDescription + "\n";
            }

            connectionsDescription = "" + connectionsDescription + pfRulesDescription;
        }

        if (sftpCount != 0) {
            final String sftpDescription = String.format(context.getString(R.string.current_sftp_session_1d), sftpCount);
            inboxStyle.addLine(sftpDescription);

            if (!TextUtils.isEmpty(connectionsDescription)) {
                connectionsDescription = connectionsDescription + "\n";
            }

            connectionsDescription = "" + connectionsDescription + sftpDescription;
        }

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier summary PendingIntent, so
        // the newly chosen action takes effect rather than a stale one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // A ticker is set only for a real event; NOTIFICATION_NONE rebuilds the summary without
        // announcing anything.
        if (!notification.equals(SessionNotification.NOTIFICATION_NONE)) {
            builder.setTicker(context.getString(notification.getTextResId()));
        }

        builder.setContentIntent(pendingIntent)
                .setChannelId("main_channel")
                .setStyle(inboxStyle)
                .setPriority(Notification.PRIORITY_LOW)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setOngoing(true)
                .setContentText(connectionsDescription)
                .setContentTitle((CharSequence) context.getString(R.string.app_name))
                .setShowWhen(false);

        // With expanded notifications off, the summary drops to minimum priority while staying
        // ongoing, because it is not suppressed the way per-item notifications are.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("expanded_notifications", true)) {
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        return builder.build();
    }

    public void cancelAll() {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Uses the same id that showPortForwardingNotification posts under, not the +1 request code
     * used for its content intent.
     */
    public void cancelRuleNotification(IPFRule rule) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(getRuleNotificationId(rule));
        }
    }

    /**
     * Skipped entirely when either notification preference is off. The large icon defaults to the
     * dynamic-rule icon and is replaced only for the exact type strings "Remote Rule" and "Local
     * Rule".
     */
    public void showPortForwardingNotification(IPFRule rule, Connection connection) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (shouldSuppressNotifications(defaultSharedPreferences)) {
            return;
        }

        final Intent intent = new Intent(context, SshNavigationDrawerActivity.class);
        intent.setAction("VIEW_PORT_FORWARDING");
        // Offset by one so the content PendingIntent's request code differs from the close
        // action's, which uses the unshifted rule id.
        final int notificationId = getRuleNotificationId(rule) + 1;

        final Intent closeRuleIntent = new Intent(context, SessionStorageService.class);
        closeRuleIntent.setAction("action_close_port_forwarding_rule");
        // The id is widened to long so this extra has the same type as the connection id put under
        // the same key in showChosenConnectionNotification.
        closeRuleIntent.putExtra("connection_close_item", (long) rule.getId());

        final String title = connection.getAlias();
        String hostName;

        if (TextUtils.isEmpty(title)) {
            hostName = connection.getHost();
        } else {
            hostName = title;
        }

        int iconId = R.drawable.ic_pf_dynamic_active_circle;

        if (rule.getType().equals("Remote Rule")) {
            iconId = R.drawable.ic_pf_remote_active_circle;
        }

        if (rule.getType().equals("Local Rule")) {
            iconId = R.drawable.ic_pf_local_active_circle;
        }

        // The content text is the rule's readable form, built from type, bound address, ports and
        // host.
        final String text = PFRulesDBAdapter.makeDescriptionString(rule.getType(), rule.getBoundAddress(), rule.getLocalPort(), rule.getHost(), rule.getRemotePort());

        NotificationCompat.Builder builder = createQuietTerminalsBuilder();
        // The close button sends the rule id to SessionStorageService. FLAG_ONE_SHOT lets that
        // PendingIntent fire only once.
        builder.setContentIntent((PendingIntent.getActivity(context, notificationId, intent, 0)))
                .setContentTitle((CharSequence) (context.getString(R.string.pf_rule_notification_title) + hostName))
                .setContentText(text)
                .setPriority(Notification.PRIORITY_LOW)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
                .addAction(R.drawable.ic_action_close, context.getString((R.string.close)),
                        PendingIntent.getService(context, getRuleNotificationId(rule), closeRuleIntent, PendingIntent.FLAG_ONE_SHOT));


        postNotification(getRuleNotificationId(rule), builder);
    }

    /**
     * The ActiveConnection is passed where a Connection is expected, and its int id goes through
     * the same hashing as the long id used when showing.
     */
    public void cancelConnectionNotification(final ActiveConnection connection, final int id) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        final int notificationId = connectionNotificationId(connection, id);

        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Same structure as the port-forwarding notification. Tapping opens the chosen connection in
     * the drawer activity, and the close action asks SessionStorageService to close it by
     * connectionId.
     */
    public void showChosenConnectionNotification(
            Connection connection,
            long connectionId,
            HostIconResolver.OsModelType osModelType) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (shouldSuppressNotifications(defaultSharedPreferences)) {
            return;
        }

        final Intent intent = new Intent(context, SshNavigationDrawerActivity.class);
        intent.setAction("VIEW_CHOSEN_CONNECTIONS");
        intent.putExtra("active_connection_item", connectionId);

        final Intent closeConnectionIntent = new Intent(context, SessionStorageService.class);
        closeConnectionIntent.setAction("action_close_chosen_connection");
        closeConnectionIntent.putExtra("connection_close_item", connectionId);

        // The connection type name is the fallback subtitle; it is replaced by the SSH user only
        // for ssh connections that carry SSH properties.
        final String host = connection.getType().name();
        String userName = host;

        if (!(connection.getType() != ConnectionType.ssh) && connection.getSshProperties() != null) {
            userName = connection.getSshProperties().getUser();
        }

        // The default icon serves as the reference. The model-specific icon resolved from
        // osModelType is shown when it is a different drawable object.
        Drawable osDrawable = HostIconResolver.DEFAULT.getIcon(context);
        Drawable modelDrawable = HostIconResolver.resolve(osModelType).getIcon(context);

        Drawable iconDrawable = modelDrawable != osDrawable
                ? modelDrawable
                : osDrawable;

        final NotificationCompat.Builder builder = createQuietTerminalsBuilder();
        // As with rules, the content intent uses the notification id plus one as its request code,
        // and the close action uses the id itself, so the two PendingIntents stay distinct.
        builder
                .setContentIntent((PendingIntent.getActivity(context,
                        connectionNotificationId(connection, connectionId) + 1, intent, 0)))
                .setContentTitle((CharSequence) getConnectionTitle(connection))
                .setContentText(userName)
                .setPriority(Notification.PRIORITY_LOW)
                .setLargeIcon(drawableToBitmap(iconDrawable))
                .addAction(R.drawable.ic_action_close, context.getString((R.string.close)),
                        PendingIntent.getService(context,
                                connectionNotificationId(connection, connectionId), closeConnectionIntent,
                                PendingIntent.FLAG_ONE_SHOT));

        postNotification(connectionNotificationId(connection, connectionId), builder);
    }

    /**
     * Unlike the session notifications, this ignores the notification preferences and posts on the
     * high-importance logout channel under the fixed persistent id.
     */
    public void showLogoutNotification(final String message) {
        final NotificationCompat.Builder builder = createLogoutBuilder();
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setContentText(message)
                .setContentTitle((CharSequence) context.getString(R.string.app_name));
        if (notificationManager != null) {
            notificationManager.notify(persistentNotificationId, builder.build());
        }
    }

    /**
     * Renders the drawable at its intrinsic size onto an ARGB_8888 bitmap for use as a large icon.
     * Bitmap.createBitmap rejects zero or negative sizes, so the drawable must report a positive
     * intrinsic width and height.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set to the canvas size before draw, or the drawable paints into its
        // previous bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
