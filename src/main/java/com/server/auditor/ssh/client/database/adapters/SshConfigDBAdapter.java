/*
 * Maps ssh_config rows to SshRemoteConfigDBModel objects and builds the API form of one config,
 * SshConfigWithForeign, from the config_api view. getApiModel queries the view at the item's local
 * database id and reads that single row by column name. It turns 0/1 integer columns into booleans
 * and NULL foreign ids into null Longs. It returns null when no row comes back, and it closes the
 * cursor on both paths.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigWithForeign;

public class SshConfigDBAdapter extends DbAdapterAbstract<SshRemoteConfigDBModel> {

    private static final String TABLE = "ssh_config";
    private static final String VIEW_API = "config_api";
    public SshConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public SshRemoteConfigDBModel createItemFromCursor(Cursor cursor) {
        return new SshRemoteConfigDBModel(cursor);
    }

    @Override
    public SshRemoteConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // Building a model that resolves its references is left to the static factory on
        // SshRemoteConfigDBModel.
        return SshRemoteConfigDBModel.getSshConfigDBModelWithExternalReferences(cursor);
    }

    public SshConfigWithForeign getApiModel(SshRemoteConfigDBModel item) {
        // withAppendedId adds the local id as the last path segment, so an item with id 7 is
        // queried at the view URI followed by "/7".
        Uri uri = ContentUris.withAppendedId(getViewContentUri(VIEW_API), item.getIdInDatabase());
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);
        SshConfigWithForeign result = null;
        // A null cursor or an empty result leaves result as null, and that null is what the caller
        // receives.
        if (cursor != null && cursor.moveToFirst()) {
            // Column positions are looked up by name and not by fixed order. getColumnIndex
            // returns -1 for a column the view lacks.
            int colorSchemaName = cursor.getColumnIndex("color_schema");
            int port = cursor.getColumnIndex("port");
            int strictCheckHostKey = cursor.getColumnIndex("strict_check_host_key");
            int useSshKey = cursor.getColumnIndex("use_ssh_key");
            int timeout = cursor.getColumnIndex("timeout");
            int isForwardAgent = cursor.getColumnIndex("is_forward_port");
            int keepAlivePackages = cursor.getColumnIndex("keep_alive_packages");
            int charset_index = cursor.getColumnIndex("charset");
            int isCursorBlink = cursor.getColumnIndex("is_cursor_blink");
            int isUseMosh = cursor.getColumnIndex("is_use_mosh");
            int moshServerCommand = cursor.getColumnIndex("mosh_server_command");
            int proxyIdIndex = cursor.getColumnIndex("proxy_id");
            int identityIdIndex = cursor.getColumnIndex("identity_id");
            int startUpSnippetIdIndex = cursor.getColumnIndex("start_up_snippet_id");
            int envVariablesIndex = cursor.getColumnIndex("env_variables");
            int isUseAgentForwarding = cursor.getColumnIndex("is_use_agent_forwarding");

            String color_schema = cursor.getString(cursor.getColumnIndex("color_schema"));

            String env_variables = cursor.getString(envVariablesIndex);
            // Only the stored value 1 counts as true, and any other integer, including 0, gives
            // false.
            boolean is_use_agent_forwarding = 1 == cursor.getInt(isUseAgentForwarding);

            // The foreign ids stay null unless their columns hold a value, so a config without a
            // proxy, identity or start-up snippet passes null instead of a number.
            Long identity_id = null;
            Long proxy_id = null;
            Long start_up_snippet_id = null;

            if (!cursor.isNull(identityIdIndex)) {
                identity_id = cursor.getLong(identityIdIndex);
            }
            if (!cursor.isNull(proxyIdIndex)) {
                proxy_id = cursor.getLong(proxyIdIndex);
            }
            if (!cursor.isNull(startUpSnippetIdIndex)) {
                start_up_snippet_id = cursor.getLong(startUpSnippetIdIndex);
            }


            // Arguments are positional, so this order must match the SshConfigWithForeign
            // constructor parameter by parameter.
            result = new SshConfigWithForeign(color_schema,
                    cursor.getInt(port),
                    cursor.getInt(colorSchemaName),
                    1 == cursor.getInt(strictCheckHostKey),
                    1 == cursor.getInt(useSshKey),
                    cursor.getInt(timeout),
                    1 == cursor.getInt(isForwardAgent),
                    cursor.getInt(keepAlivePackages),
                    cursor.getString(charset_index),
                    1 == cursor.getInt(isCursorBlink),
                    1 == cursor.getInt(isUseMosh),
                    cursor.getString(moshServerCommand),
                    proxy_id,
                    identity_id,
                    start_up_snippet_id,
                    env_variables,
                    is_use_agent_forwarding);
            // The row is fully read into result before the cursor is closed here.
            cursor.close();
        } else {
            // This closes a cursor that came back empty, so it is released even when no model is
            // built.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}
