/*
 * Static helpers for connection history. buildHistoryBundle formats an entry's time and title into
 * a Bundle, and toUsedHosts wraps database rows as UsedHost objects. showRemoveDialog confirms and
 * deletes one entry, choosing between two deletion paths according to the sync setting.
 * isSameConnection tests whether two history rows describe the same connection.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryHelper {
    /**
     * Fills three keys from the connection's created-at time: relative_date, history_time and
     * history_item_title.
     */
    public static Bundle buildHistoryBundle(Context context, Connection model) {
        Bundle bundle = new Bundle();
        Date localTime = DateTimeUtils.parseDateTime(model.getCreatedAt());

        String relativeTime = DateTimeUtils.getRelativeTime(localTime.getTime()).toString();
        bundle.putString("relative_date", relativeTime);

        // FORMAT_SHOW_TIME gives the time of day only, formatted for the context's locale.
        String date = DateUtils.formatDateTime(context, localTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
        bundle.putString("history_time", date);

        String alias = model.getAlias();
        // The alias falls back to the host when it is null or empty.
        if (TextUtils.isEmpty(alias)) {
            alias = model.getHost();
        }

        // The format string receives the alias, the time of day and the relative time, in that
        // order.
        String title = String.format(
                context.getString(R.string.history_item_title_related),
                alias,
                date,
                relativeTime);

        bundle.putCharSequence("history_item_title", title);

        return bundle;
    }

    public static List<UsedHost> toUsedHosts(final List<LastConnectionDbModel> hosts) {
        ArrayList<UsedHost> usedHosts = new ArrayList<UsedHost>();
        for (LastConnectionDbModel host : hosts) {
            usedHosts.add(new UsedHost(host));
        }
        return usedHosts;
    }

    public static void showRemoveDialog(final Fragment fragment, final UsedHost usedHost) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(fragment.getContext());
        AlertDialogFactory dialogFactory = new AlertDialogFactory(alertBuilder);
        // One listener serves both buttons. Only the positive button deletes, and either button
        // closes the dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    LastConnectionDBAdapter lastConnectionDBAdapter =
                            AdapterRegistry.getInstance().getLastConnectionDbAdapter();
                    LastConnectionDBAdapter lastConnectionCacheDbAdapter =
                            AdapterRegistry.getInstance().getLastConnectionCacheDbAdapter();
                    LastConnectionDbModel dbHistoryItem = lastConnectionDBAdapter.getItemByLocalId(usedHost.getId());
                    boolean isSyncEnabled = AppSettings.getInstance().isSyncEnabled();
                    // With sync on, the cached copy is found by remote id, marked with status 2,
                    // added to the main history table and then removed from the cache by its
                    // server id.
                    if (isSyncEnabled == true) {
                        LastConnectionDbModel cacheHistoryItem = lastConnectionCacheDbAdapter.getItemByRemoteId(
                                usedHost.getRemoteId());
                        cacheHistoryItem.setStatus(2);
                        AdapterRegistry.getInstance().getLastConnectionDbAdapter().add(cacheHistoryItem);
                        lastConnectionCacheDbAdapter.removeItemByRemoteId(cacheHistoryItem.getIdOnServer());
                    } else {
                        // With sync off, the row fetched by the UsedHost's local id is removed
                        // directly.
                        lastConnectionDBAdapter.removeItemByLocalId(dbHistoryItem.getId());
                    }
                    // The back stack is popped only after a confirmed deletion.
                    fragment.getFragmentManager().popBackStack();
                }
                dialog.cancel();
                dialog.dismiss();
            }
        };

        AlertDialog alertDialog = dialogFactory.deleteRecentConnectionDialog(usedHost.getAlias())
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create();

        alertDialog.show();
    }

    /**
     * Title, user name and host are compared with TextUtils.equals, which treats two nulls as
     * equal. Ports match when both are null or equal by equals. For example, ports 22 and null
     * give false.
     */
    public static boolean isSameConnection(LastConnectionDbModel firstConnection,
                                           LastConnectionDbModel secondConnection) {
        if (!TextUtils.equals(firstConnection.getTitle(), secondConnection.getTitle())) {
            return false;
        }

        if (!TextUtils.equals(firstConnection.getUserName(), secondConnection.getUserName())) {
            return false;
        }

        if (!TextUtils.equals(firstConnection.getHost(), secondConnection.getHost())) {
            return false;
        }

        if (firstConnection.getPort() != null) {
            return firstConnection.getPort().equals(secondConnection.getPort());
        } else {
            return secondConnection.getPort() == null;
        }
    }
}
