/*
 * Reads and counts host records through a ContentResolver, turning rows of the host_app view into
 * Host objects with their SSH, Telnet and local settings, and one row of the host_api view into a
 * HostWithForeign. Broad queries go through getItemsSearch, and single-host lookups through
 * getApplicationModel; both hand the cursor to associateCursorToList, which walks every row and
 * merges rows sharing a host id into one Host. Proxies and groups are looked up row by row through
 * the adapters held by AdapterRegistry, and one static AppCipher is shared by all instances.
 * Counts and group listings use the inherited getItemCount and getItemList.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.crypto.AppCipher;
import com.server.auditor.ssh.client.crypto.callback.StringCipher;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithForeign;
import com.server.auditor.ssh.client.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class HostsDBAdapter extends DbAdapterAbstract<HostDBModel> {
    /**
     * Public, static and not final, so any code can reassign these names; getTable returns TABLE
     * and the view queries build their URIs from APP_VIEW.
     */
    public static String TABLE = "hosts";
    public static String APP_VIEW = "host_app";

    /**
     * Static, so every adapter instance uses this same cipher object for the password, private key
     * and passphrase values read in associateCursorToList.
     */
    private static final StringCipher sCryptor = new AppCipher();

    public HostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    /**
     * Builds one Host per distinct _id and closes the cursor before returning. Column indices are
     * looked up once, before the loop, so each row reads by index. A null cursor yields an empty
     * list, and a cursor with no rows yields an empty list once it is closed.
     */
    private List<Host> associateCursorToList(Cursor cursor) {
        List<Host> hostList = new ArrayList<>();

        if (cursor == null) return hostList;

        int columnIndexHostId = cursor.getColumnIndex("_id");
        int columnIndexAddress = cursor.getColumnIndex("address");
        int columnIndexTitle = cursor.getColumnIndex("title");
        int columnIndexOs = cursor.getColumnIndex("host_os");
        int columnIndexIcon = cursor.getColumnIndex("icon");
        int columnIndexSshCustomFontSize = cursor.getColumnIndex("ssh_config_font_size");
        int columnIndexLocalCustomFontSize = cursor.getColumnIndex("local_config_font_size");
        int columnIndexTelnetCustomFontSize = cursor.getColumnIndex("telnet_config_font_size");
        int columnIndexBackspace = cursor.getColumnIndex("backspace_type");
        int columnIndexSshPort = cursor.getColumnIndex("ssh_port");
        int columnIndexTelnetPort = cursor.getColumnIndex("telnet_port");
        int columnIndexStrictHostKeyChecking = cursor.getColumnIndex("strict_check_host_key");
        int columnIndexIsUseSshKey = cursor.getColumnIndex("use_ssh_key");
        int columnIndexIsUseMosh = cursor.getColumnIndex("is_use_mosh");
        int columnIndexIsUseAgentForwarding = cursor.getColumnIndex("is_use_agent_forwarding");
        int columnIndexMoshServerCommand = cursor.getColumnIndex("mosh_server_command");
        int columnIndexForwardPort = cursor.getColumnIndex("is_forward_port");
        int columnIndexEnvVariables = cursor.getColumnIndex("ssh_env_variables");
        int columnIndexIsCursorBlink = cursor.getColumnIndex("ssh_is_cursor_blink");
        int columnIndexTelnetIsCursorBlink = cursor.getColumnIndex("telnet_is_cursor_blink");
        int columnIndexTimeout = cursor.getColumnIndex("timeout");
        int columnIndexKeepAliveCount = cursor.getColumnIndex("keep_alive_packages");
        int columnIndexSshTheme = cursor.getColumnIndex("ssh_color_scheme");
        int columnIndexLocalTheme = cursor.getColumnIndex("local_color_scheme");
        int columnIndexTelnetTheme = cursor.getColumnIndex("telnet_color_scheme");
        int columnIndexSshCharset = cursor.getColumnIndex("ssh_charset");
        int columnIndexLocalCharset = cursor.getColumnIndex("local_charset");
        int columnIndexTelnetCharset = cursor.getColumnIndex("telnet_charset");
        int columnIndexSshKey = cursor.getColumnIndex("privateKey");
        int columnIndexSshKeyPhrase = cursor.getColumnIndex("passPhrase");
        int columnIndexSshConfigId = cursor.getColumnIndex("ssh_config_id");
        int columnIndexLocalConfigId = cursor.getColumnIndex("local_config_id");
        int columnIndexTelnetConfigId = cursor.getColumnIndex("telnet_config_id");
        int columnIndexProxyId = cursor.getColumnIndex("proxy_id");
        int columnIndexSshIdentityId = cursor.getColumnIndex("ssh_identity_id");
        int columnIndexTelnetIdentityId = cursor.getColumnIndex("telnet_identity_id");
        int columnIndexIdentityId = cursor.getColumnIndex("identity_id");
        int columnIndexIdentityTitle = cursor.getColumnIndex("identity_title");
        int columnIndexIdentityUsername = cursor.getColumnIndex("username");
        int columnIndexIdentityPassword = cursor.getColumnIndex("password");
        int columnIndexIdentityIsVisible = cursor.getColumnIndex("identity_is_visible");
        int columnIndexSshKeyId = cursor.getColumnIndex("ssh_key_id");
        int columnIndexSshKeyTitle = cursor.getColumnIndex("ssh_key_title");
        int columnIndexGroupId = cursor.getColumnIndex("group_id");
        int columnIndexRecentConnectionDate = cursor.getColumnIndex("recent_connection_date");
        int columnIndexInteractionDate = cursor.getColumnIndex("interaction_date");
        int columnIndexUseCounter = cursor.getColumnIndex("use_counter");
        int columnIndexSshSnippetId = cursor.getColumnIndex("ssh_snippet_id");
        int columnIndexLocalSnippetId = cursor.getColumnIndex("local_snippet_id");
        int columnIndexStartSnippetTitle = cursor.getColumnIndex("start_up_snippet_title");
        int columnIndexStartUpSnippetText = cursor.getColumnIndex("start_up_snippet_expression");
        int columnIndexLocalShellPath = cursor.getColumnIndex("local_shell_path");
        int columnIndexLocalShellArgc = cursor.getColumnIndex("local_shell_argc");

        if (cursor.moveToFirst()) {
            do {
                String hostTitle = cursor.getString(columnIndexTitle);
                String hostAddress = cursor.getString(columnIndexAddress);
                String icon = cursor.getString(columnIndexIcon);
                String hostOS = cursor.getString(columnIndexOs);
                // Stays null when backspace_type is null, so callers can tell "unset" from false;
                // otherwise it is true only for the value 1.
                Boolean isBackslashInsteadOfDelete = null;
                if (!cursor.isNull(columnIndexBackspace)) {
                    isBackslashInsteadOfDelete = (cursor.getInt(columnIndexBackspace) == 1);
                }
                long hostId = cursor.getLong(columnIndexHostId);
                // Boxed from a primitive getLong, so groupId is never null here even when group_id
                // is null in the row.
                Long groupId = cursor.getLong(columnIndexGroupId);
                String recentConnectionDate = cursor.getString(columnIndexRecentConnectionDate);
                String interactionDate = cursor.getString(columnIndexInteractionDate);
                int useCounter = cursor.getInt(columnIndexUseCounter);

                long identityId = cursor.getLong(columnIndexIdentityId);
                String identityTitle = cursor.getString(columnIndexIdentityTitle);
                String userName = cursor.getString(columnIndexIdentityUsername);
                // An absent password becomes an empty string before it is passed through
                // sCryptor.encrypt, so the cipher never receives null.
                String password = sCryptor.encrypt(CommonUtils.nullToEmpty(cursor.getString(columnIndexIdentityPassword)));
                boolean isVisible = cursor.getInt(columnIndexIdentityIsVisible) == 1;

                // A key is built only when ssh_key_id is non-null. A NullPointerException from
                // either call is logged and the row is still processed; if the constructor threw,
                // the identity gets a null key.
                SshKeyDBModel sshKey = null;
                if (!cursor.isNull(columnIndexSshKeyId)) {
                    String privateKeyValue = sCryptor.encrypt(CommonUtils.nullToEmpty(cursor.getString(columnIndexSshKey)));
                    String phraseValue = sCryptor.encrypt(CommonUtils.nullToEmpty(cursor.getString(columnIndexSshKeyPhrase)));
                    String keyTitle = cursor.getString(columnIndexSshKeyTitle);
                    try {
                        sshKey = new SshKeyDBModel(keyTitle, phraseValue, privateKeyValue, "");
                        sshKey.setIdInDatabase(cursor.getLong(columnIndexSshKeyId));
                    } catch (NullPointerException e) {
                        Crashlytics.logException(e);
                    }
                }
                // The identity is always built from the row's identity columns. It is attached to
                // the SSH or Telnet properties only when that config's identity id matches
                // identity_id.
                Identity identity = new Identity(identityTitle, userName, password, sshKey, identityId, isVisible);
                SshProperties sshProperties = null;
                // These flags record which config in this row is tied to the row's identity. The
                // merge step further down uses them to decide what to copy into a Host that
                // already exists.
                boolean correspondSshToIdentity = false;
                boolean correspondTelnetToIdentity = false;

                if (!cursor.isNull(columnIndexSshConfigId)) {

                    // Boxed from getInt, so the port is non-null whenever an SSH config exists.
                    Integer sshPort = cursor.getInt(columnIndexSshPort);
                    boolean sshStrictHostKeyChecking = cursor.getInt(columnIndexStrictHostKeyChecking) == 1;
                    boolean sshIsUseSshKey = cursor.getInt(columnIndexIsUseSshKey) == 1;
                    boolean forwardPort = cursor.getInt(columnIndexForwardPort) == 1;
                    boolean isBlinkCursor = cursor.getInt(columnIndexIsCursorBlink) == 1;
                    int timeout = cursor.getInt(columnIndexTimeout);
                    int keepAliveCount = cursor.getInt(columnIndexKeepAliveCount);
                    boolean isUseMosh = cursor.getInt(columnIndexIsUseMosh) == 1;
                    boolean isUseAgentForwarding = cursor.getInt(columnIndexIsUseAgentForwarding) == 1;
                    String moshServerCommand = cursor.getString(columnIndexMoshServerCommand);
                    String sshTheme = cursor.getString(columnIndexSshTheme);
                    String sshCharset = cursor.getString(columnIndexSshCharset);
                    Proxy proxy = null;
                    // The proxy is loaded with one extra query per row through the proxy adapter,
                    // and only when proxy_id is non-null.
                    if (!cursor.isNull(columnIndexProxyId)) {
                        long proxyId = cursor.getLong(columnIndexProxyId);
                        ProxyDBModel proxyDBModel =
                                AdapterRegistry.getInstance().getProxyDbAdapter().getItemByLocalId(proxyId);
                        proxy = new Proxy(proxyDBModel);
                    }
                    long sshId = cursor.getLong(columnIndexSshConfigId);

                    Identity sshIdentity = null;
                    // The identity is attached only when ssh_identity_id equals this row's
                    // identity_id. For example, ssh_identity_id 3 with identity_id 3 sets
                    // sshIdentity, while 3 with 5 leaves it null.
                    if (!cursor.isNull(columnIndexSshIdentityId) && (identityId == cursor.getLong(columnIndexSshIdentityId))) {
                        sshIdentity = identity;
                        correspondSshToIdentity = true;
                    }

                    SnippetItem snippet = null;
                    // A startup snippet needs both its id and its expression. The title is
                    // optional and stays null when its column is null.
                    if (!cursor.isNull(columnIndexSshSnippetId) && !cursor.isNull(columnIndexStartUpSnippetText)) {
                        long snippetId = cursor.getLong(columnIndexSshSnippetId);
                        String snippetText = cursor.getString(columnIndexStartUpSnippetText);
                        String snippetTitle = null;
                        if (!cursor.isNull(columnIndexStartSnippetTitle)) {
                            snippetTitle = cursor.getString(columnIndexStartSnippetTitle);
                        }
                        snippet = new SnippetItem(
                                snippetTitle,
                                snippetText,
                                snippetId
                        );
                    }

                    String envVariables = null;
                    if (!cursor.isNull(columnIndexEnvVariables)) {
                        envVariables = cursor.getString(columnIndexEnvVariables);
                    }

                    // The third argument is always null here, as it is in the local and Telnet
                    // properties built below.
                    sshProperties = new SshProperties(
                            sshPort,
                            sshTheme,
                            null,
                            sshCharset,
                            sshIdentity,
                            sshId,
                            snippet,
                            proxy,
                            isUseMosh,
                            moshServerCommand,
                            envVariables,
                            isUseAgentForwarding
                    );
                }

                LocalProperties localProperties = null;
                if (!cursor.isNull(columnIndexLocalConfigId)) {
                    String localTheme = cursor.getString(columnIndexLocalTheme);
                    String localCharset = cursor.getString(columnIndexLocalCharset);
                    String localShellPath = cursor.getString(columnIndexLocalShellPath);
                    String localShellArgc = cursor.getString(columnIndexLocalShellArgc);
                    long localId = cursor.getLong(columnIndexLocalConfigId);

                    SnippetItem snippet = null;
                    // Local configs read the same start_up_snippet_expression and title columns as
                    // SSH and differ only in the id column. So when a row has both snippet ids,
                    // both snippets carry the same text.
                    if (!cursor.isNull(columnIndexLocalSnippetId) && !cursor.isNull(columnIndexStartUpSnippetText)) {
                        long snippetId = cursor.getLong(columnIndexLocalSnippetId);
                        String snippetText = cursor.getString(columnIndexStartUpSnippetText);
                        String snippetTitle = null;
                        if (!cursor.isNull(columnIndexStartSnippetTitle)) {
                            snippetTitle = cursor.getString(columnIndexStartSnippetTitle);
                        }
                        snippet = new SnippetItem(
                                snippetTitle,
                                snippetText,
                                snippetId
                        );
                    }

                    localProperties = new LocalProperties(
                            localId,
                            localTheme,
                            null,
                            localCharset,
                            snippet,
                            localShellPath,
                            localShellArgc
                    );
                }

                TelnetProperties telnetProperties = null;
                if (!cursor.isNull(columnIndexTelnetConfigId)) {
                    long telnetId = cursor.getLong(columnIndexTelnetConfigId);
                    String telnetTheme = cursor.getString(columnIndexTelnetTheme);
                    String telnetCharset = cursor.getString(columnIndexTelnetCharset);
                    boolean telnetIsCursorBlink = cursor.getInt(columnIndexTelnetIsCursorBlink) == 1;
                    Integer telnetPort = cursor.getInt(columnIndexTelnetPort);
                    Identity telnetIdentity = null;
                    // This follows the same matching rule as SSH: the identity is attached only
                    // when telnet_identity_id equals this row's identity_id.
                    if (!cursor.isNull(columnIndexTelnetIdentityId) && (identityId == cursor.getLong(columnIndexTelnetIdentityId))) {
                        telnetIdentity = identity;
                        correspondTelnetToIdentity = true;
                    }
                    telnetProperties = new TelnetProperties(
                            telnetId,
                            telnetTheme,
                            null,
                            telnetCharset,
                            telnetPort,
                            telnetIdentity
                    );
                }

                // The group is fetched on every row, including rows that are only merged into an
                // existing Host.
                GroupDBModel item = AdapterRegistry.getInstance().getGroupDbAdapter().getItemByLocalId(groupId);
                boolean inserted = false;
                // A host repeated across rows is found by a linear scan of the list built so far.
                // Telnet wins if both flags are set, and a repeated row whose identity matches
                // neither config changes nothing. Example: host 7 first arrives with identity 3
                // matching its SSH config, which creates the Host. It then arrives with identity 5
                // matching telnet_identity_id 5, which replaces its Telnet config with one
                // carrying identity 5.
                try {
                    // A host may appear in several rows; later rows only attach the identity-linked config
                    for (Host host : hostList) {
                        if (host.getId() == hostId) {
                            if (correspondTelnetToIdentity) {
                                host.setConfig(ConnectionType.telnet, telnetProperties);
                            } else if (correspondSshToIdentity) {
                                host.setConfig(ConnectionType.ssh, sshProperties);
                            }
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        hostList.add(new Host(
                                hostAddress,
                                hostTitle,
                                sshProperties,
                                telnetProperties,
                                localProperties,
                                item,
                                hostOS,
                                hostId,
                                recentConnectionDate,
                                interactionDate,
                                useCounter,
                                isBackslashInsteadOfDelete));
                    }
                } catch (Exception e) {
                    // Any exception while merging or adding is logged and only this row is
                    // dropped. The loop then moves on to the next row.
                    Crashlytics.logException(e);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return hostList;
    }

    /**
     * The caller's selection is wrapped in parentheses so an OR inside it cannot bypass the status
     * filter. For example, "a=1 or b=2" becomes "status!=2 and (a=1 or b=2)", which excludes rows
     * whose status is 2. The caller's selectionArgs are passed through unchanged.
     */
    private List<Host> getItemsSearch(String selection, String[] selectionArgs) {
        List<Host> hosts;

        Cursor cursor = mContentResolver.query(getViewContentUri(APP_VIEW), null,
                String.format("%s!=%s and (%s)",
                        "status", Integer.valueOf(2),
                        selection), selectionArgs, null);
        hosts = associateCursorToList(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return hosts;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public HostDBModel createItemFromCursor(Cursor cursor) {
        return new HostDBModel(cursor);
    }

    @Override
    public HostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return HostDBModel.getHostDBModelWithExternalReferences(cursor);
    }

    /**
     * Appends the local id to the host_app view URI. It returns null when the query gives no
     * cursor or no rows, and otherwise returns the first merged Host.
     */
    public Host getApplicationModel(long id) {
        Uri data = ContentUris.withAppendedId(getViewContentUri(APP_VIEW), id);
        Cursor cursor = mContentResolver.query(data, null, null, null, null);
        List<Host> hosts;
        if (cursor == null) {
            return null;
        }

        hosts = associateCursorToList(cursor);
        cursor.close();
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    /**
     * The group id is formatted into the selection text, not bound as an argument. Group 12 gives
     * "group_id=12 and status!=2".
     */
    public int getItemsCountWhichNotDeleted(long groupLocalId) {
        return getItemCount(String.format("%s=%s and %s!=%s", "group_id", groupLocalId,
                "status", Integer.valueOf(2)));
    }

    /**
     * Reads only the first row of the host_api view for this host's local id, and returns null
     * when there is no cursor or the view is empty. The cursor is closed on both paths.
     */
    public HostWithForeign getModelForApi(HostDBModel item) {
        Uri hostData = ContentUris.withAppendedId(getViewContentUri("host_api"), item.getIdInDatabase());
        Cursor cursor = mContentResolver.query(hostData, null, null, null, null);
        HostWithForeign host = null;
        if (cursor != null && cursor.moveToFirst()) {
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String os = cursor.getString(cursor.getColumnIndex("host_os"));
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            String interactionDate = cursor.getString(cursor.getColumnIndex("interaction_date"));
            // Unlike associateCursorToList, there is no null check before getInt here. The Boolean
            // is built straight from the comparison with 1, so it is never null.
            Boolean isBackslashInsteadOfDelete = (cursor.getInt(cursor.getColumnIndex("backspace_type")) == 1);

            int sshConfigIdIndex = cursor.getColumnIndex("ssh_config_id");
            int telnetConfigIdIndex = cursor.getColumnIndex("telnet_config_id");
            int groupIdIndex = cursor.getColumnIndex("group_id");

            // The SSH, Telnet and group ids stay null when their columns are null. This lets
            // HostWithForeign tell a missing reference from a real id.
            Long sshId = null;
            if (!cursor.isNull(sshConfigIdIndex)) {
                sshId = cursor.getLong(sshConfigIdIndex);
            }

            Long telnetId = null;
            if (!cursor.isNull(telnetConfigIdIndex)) {
                telnetId = cursor.getLong(telnetConfigIdIndex);
            }

            Long groupId = null;
            if (!cursor.isNull(groupIdIndex)) {
                groupId = cursor.getLong(groupIdIndex);
            }

            cursor.close();
            host = new HostWithForeign(
                    address,
                    title,
                    os,
                    icon,
                    sshId,
                    telnetId,
                    groupId,
                    interactionDate,
                    isBackslashInsteadOfDelete
            );
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return host;
    }

    /**
     * The selection "1" is always true, so the result is every host_app row whose status is not 2,
     * merged into Host objects.
     */
    public List<Host> getItemsForBaseAdapter() {
        return getItemsSearch("1", null);
    }

    /**
     * Unlike the count above, this adds no status filter. It lists every row in the group as a
     * HostDBModel.
     */
    public List<HostDBModel> getItemsListByGroupId(long groupLocalId) {
        return getItemList(String.format("%s=%s", "group_id", groupLocalId));
    }
}
