/*
 * Builds and upgrades the app's SQLite schema in three steps: createFirstSchema makes every table
 * in its first form, the PATCHES array brings it to the current version, and createViews rebuilds
 * the three views over the result. A fresh install runs all three steps from version 1; an upgrade
 * skips the first step and runs only the patches after its old version. The schema version is
 * derived from the patch count, so appending a patch is what raises the version. The views are
 * dropped and made again on every create or upgrade, so they follow the latest tables.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.patches.AbsPatch;
import com.server.auditor.ssh.client.database.patches.BackspaceHostPatch;
import com.server.auditor.ssh.client.database.patches.tables.DefaultLocalConnection;
import com.server.auditor.ssh.client.database.patches.tables.FreqUsedHostsPatch;
import com.server.auditor.ssh.client.database.patches.tables.PortKnockingHostField;
import com.server.auditor.ssh.client.database.patches.tables.RemoteRulesPortMixPatch;

/**
 * The app's database: one table per name in {@link Table} and the views the adapters read.
 * A new database gets the first schema and then every patch, as an old one does on upgrade.
 */
public class SADatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "termius.db";

    // Patch i is applied when upgrading from version i + 1
    private static final AbsPatch[] PATCHES = new AbsPatch[]{
            new FreqUsedHostsPatch(),
            new BackspaceHostPatch(),
            new PortKnockingHostField(),
            new RemoteRulesPortMixPatch(),
            new DefaultLocalConnection()
    };

    /**
     * Five patches give version 6, and one more appended gives 7, after which SQLiteOpenHelper
     * calls onUpgrade on existing databases. Entries must not be reordered or removed, because an
     * installed database's version picks its index into PATCHES.
     */
    public static final int DATABASE_VERSION = PATCHES.length + 1;

    /**
     * Added to each synced table. An id_on_server of -1 means the server has no id for the row
     * yet. Status defaults to 1, so a new row counts as changed locally.
     */
    private static final String SYNC_COLUMNS = "id_on_server INTEGER NOT NULL DEFAULT -1, "
            + "status INTEGER NOT NULL DEFAULT 1, "
            + "updated_at DATETIME";

    /**
     * createTable puts this in front of every table's columns, so each table has the _id that the
     * provider's id URIs filter on.
     */
    private static final String ID_COLUMN = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    /**
     * Handed to each patch along with the database.
     */
    private final Context context;

    public SADatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createFirstSchema(db);
        // A new database replays the whole upgrade path instead of having a current schema of its
        // own, so a fresh install and an upgraded one end up with the same tables.
        applyPatches(db, 1);
        // Views come last, because host_app reads h.backspace_type and h.use_counter, which the
        // first schema does not make.
        createViews(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Receives the installed version. From version 3 it runs PATCHES[2], PATCHES[3] and
        // PATCHES[4], in that order, then rebuilds the views.
        applyPatches(db, oldVersion);
        createViews(db);
    }

    /**
     * Runs the patches for versions fromVersion up to DATABASE_VERSION - 1, each at index version
     * - 1. A fromVersion equal to DATABASE_VERSION runs none; a fromVersion of 1 runs indexes 0
     * through PATCHES.length - 1.
     */
    private void applyPatches(SQLiteDatabase db, int fromVersion) {
        for (int version = fromVersion; version < DATABASE_VERSION; version++) {
            PATCHES[version - 1].apply(db, context);
        }
    }

    /**
     * IF NOT EXISTS makes a call for a table already present do nothing, leaving its columns as
     * they are.
     */
    private static void createTable(SQLiteDatabase db, String table, String columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + ID_COLUMN + columns + ");");
    }

    /**
     * Makes the tables as they stood at version 1. Existing databases never run this method again,
     * so any later change to a table only reaches them through a new patch.
     */
    private static void createFirstSchema(SQLiteDatabase db) {
        createTable(db, Table.HOSTS, "title TEXT, address TEXT, icon TEXT, host_os TEXT, "
                + "group_id INTEGER, ssh_config_id INTEGER, telnet_config_id INTEGER, local_config_id INTEGER, "
                + "recent_connection_date DATETIME, interaction_date DATETIME, " + SYNC_COLUMNS);
        createTable(db, Table.GROUP, "title TEXT, parent_group_id INTEGER, ssh_config_id INTEGER, "
                + "telnet_config_id INTEGER, " + SYNC_COLUMNS);
        // This table, like the history dates, the additional keys and the shortcut trains, has no
        // status or id_on_server column. Adapter calls that filter on those columns cannot be used
        // with it.
        createTable(db, Table.PARENT_GROUP, "group_id INTEGER, parent_group_id INTEGER");
        createTable(db, Table.SSH.CONFIG, "color_schema TEXT, charset TEXT, font_size INTEGER, port INTEGER, "
                + "strict_check_host_key INTEGER, use_ssh_key INTEGER, timeout INTEGER, is_forward_port INTEGER, "
                + "keep_alive_packages INTEGER, is_cursor_blink INTEGER, is_use_mosh INTEGER, "
                + "mosh_server_command TEXT, is_use_agent_forwarding INTEGER, env_variables TEXT, "
                + "identity_id INTEGER, proxy_id INTEGER, start_up_snippet_id INTEGER, " + SYNC_COLUMNS);
        createTable(db, Table.TELNET.CONFIG, "color_schema TEXT, charset TEXT, font_size INTEGER, port INTEGER, "
                + "is_cursor_blink INTEGER, identity_id INTEGER, " + SYNC_COLUMNS);
        createTable(db, Table.LOCAL.CONFIG, "color_schema TEXT, charset TEXT, font_size INTEGER, "
                + "local_shell_path TEXT, local_shell_argc TEXT, start_up_snippet_id INTEGER, " + SYNC_COLUMNS);
        createTable(db, Table.IDENTITY, "title TEXT, username TEXT, password TEXT, ssh_key_id INTEGER, "
                + "is_visible INTEGER NOT NULL DEFAULT 0, " + SYNC_COLUMNS);
        createTable(db, Table.SSH.IDENTITY, "title TEXT, username TEXT, password TEXT, ssh_key_id INTEGER, "
                + SYNC_COLUMNS);
        createTable(db, Table.SSH.KEY, "label TEXT, passPhrase TEXT, privateKey TEXT, publicKey TEXT, "
                + "date_time DATETIME, " + SYNC_COLUMNS);
        createTable(db, Table.USERS_ADDITIONAL_KEYS, "label TEXT, privateKey TEXT, publicKey TEXT");
        createTable(db, Table.PROXY, "type TEXT, host TEXT, port INTEGER, identity_id INTEGER, " + SYNC_COLUMNS);
        createTable(db, Table.CHAIN_HOSTS, "ssh_config_id INTEGER, chaining_hosts TEXT, " + SYNC_COLUMNS);
        createTable(db, Table.KNOWN_HOSTS, "hostname TEXT, public_key TEXT, marker TEXT, comment TEXT, "
                + SYNC_COLUMNS);
        createTable(db, Table.PORT_FORWARDING, "host_id INTEGER, type TEXT, bound_address TEXT, "
                + "local_port INTEGER, host TEXT, remote_port INTEGER, " + SYNC_COLUMNS);
        createTable(db, Table.SNIPPET, "title TEXT, expression TEXT, close_after_run INTEGER NOT NULL DEFAULT 1, "
                + SYNC_COLUMNS);
        createTable(db, Table.SNIPPET_HOST, "snippet_id INTEGER, host_id INTEGER, " + SYNC_COLUMNS);
        createTable(db, Table.TAG, "title TEXT, " + SYNC_COLUMNS);
        createTable(db, Table.TAG_HOST, "tag_id INTEGER, host_id INTEGER, " + SYNC_COLUMNS);
        // First form of the port knockings, replaced by PortKnockingHostField
        createTable(db, Table.PORT_KNOCKINGS, "title TEXT NOT NULL, expression TEXT NOT NULL, " + SYNC_COLUMNS);
        createTable(db, Table.HISTORY, "command TEXT, created_at DATETIME, " + SYNC_COLUMNS);
        createTable(db, Table.HISTORY_DATES, "date DATETIME");
        // Shared by last_connection and its cache, so both tables get the same columns. The
        // password, passPhrase, privateKey and proxy_password columns here are encrypted by the
        // provider by name.
        String lastConnectionColumns = "title TEXT, username TEXT, host TEXT, port INTEGER, password TEXT, "
                + "passPhrase TEXT, privateKey TEXT, history_type TEXT, start_up_snippet_expression TEXT, "
                + "proxy_type TEXT, proxy_host TEXT, proxy_port INTEGER, proxy_username TEXT, "
                + "proxy_password TEXT, font_size INTEGER, color_schema TEXT, charset TEXT, "
                + "local_shell_path TEXT, local_shell_argc TEXT, mosh_server_command TEXT, "
                + "is_use_mosh INTEGER, host_os TEXT, device_id INTEGER, connection_status INTEGER, "
                + "error_message TEXT, created_at DATETIME DEFAULT CURRENT_TIMESTAMP, env_variables TEXT, "
                + SYNC_COLUMNS;
        createTable(db, Table.LAST_CONNECTION, lastConnectionColumns);
        createTable(db, Table.LAST_CONNECTION_CACHE, lastConnectionColumns);
        createTable(db, Table.SHORTCUT_TRAINS, "keys TEXT, position REAL NOT NULL DEFAULT 0");
        // With ON CONFLICT REPLACE, inserting a command that is already present deletes the old
        // row and stores the new one. use_counter then becomes whatever the new values carry, or
        // 0.
        createTable(db, Table.COMPLETION_DICTIONARY, "command TEXT UNIQUE ON CONFLICT REPLACE, "
                + "use_counter INTEGER NOT NULL DEFAULT 0, updated_at INTEGER");
    }

    /**
     * Server id of a referenced row, or the local id while the server does not know the row.
     */
    private static String externalId(String alias, String localColumn) {
        // For alias "sc" and h.ssh_config_id, a config row with id_on_server 42 gives 42. A row
        // with -1, or no joined row at all (its columns all NULL under the LEFT JOIN), gives the
        // local id in h.ssh_config_id.
        return String.format("CASE WHEN %1$s.id_on_server IS NOT NULL AND %1$s.id_on_server != -1 "
                + "THEN %1$s.id_on_server ELSE %2$s END", alias, localColumn);
    }

    /**
     * Drops and recreates all three views. A changed definition here reaches installed databases
     * only at their next upgrade; a fresh database gets it in onCreate.
     */
    private static void createViews(SQLiteDatabase db) {
        // host_app joins each host to its configs, identity, ssh key and start-up snippet. The
        // status != 2 tests sit in the join conditions, so a locally deleted identity, key or
        // snippet leaves its columns NULL instead of hiding the host. The snippet comes from the
        // ssh config, or from the local config when the ssh one names none.
        db.execSQL("DROP VIEW IF EXISTS host_app");
        // host_api and config_api give their foreign keys through externalId. A reference the
        // server already knows is sent as its server id, and an unsynced one keeps its local id;
        // each LEFT JOIN keeps rows whose referenced row is missing.
        db.execSQL("DROP VIEW IF EXISTS host_api");
        db.execSQL("DROP VIEW IF EXISTS config_api");

        // One row per host and identity of its ssh or telnet config (one row when it has none)
        db.execSQL("CREATE VIEW host_app AS SELECT "
                + "h._id AS _id, h.address AS address, h.title AS title, h.host_os AS host_os, h.icon AS icon, "
                + "h.backspace_type AS backspace_type, h.group_id AS group_id, "
                + "h.recent_connection_date AS recent_connection_date, h.interaction_date AS interaction_date, "
                + "h.use_counter AS use_counter, h.status AS status, "
                + "h.ssh_config_id AS ssh_config_id, h.telnet_config_id AS telnet_config_id, "
                + "h.local_config_id AS local_config_id, "
                + "sc.font_size AS ssh_config_font_size, sc.port AS ssh_port, "
                + "sc.strict_check_host_key AS strict_check_host_key, sc.use_ssh_key AS use_ssh_key, "
                + "sc.is_use_mosh AS is_use_mosh, sc.is_use_agent_forwarding AS is_use_agent_forwarding, "
                + "sc.mosh_server_command AS mosh_server_command, sc.is_forward_port AS is_forward_port, "
                + "sc.env_variables AS ssh_env_variables, sc.is_cursor_blink AS ssh_is_cursor_blink, "
                + "sc.timeout AS timeout, sc.keep_alive_packages AS keep_alive_packages, "
                + "sc.color_schema AS ssh_color_scheme, sc.charset AS ssh_charset, sc.proxy_id AS proxy_id, "
                + "sc.identity_id AS ssh_identity_id, sc.start_up_snippet_id AS ssh_snippet_id, "
                + "tc.font_size AS telnet_config_font_size, tc.port AS telnet_port, "
                + "tc.is_cursor_blink AS telnet_is_cursor_blink, tc.color_schema AS telnet_color_scheme, "
                + "tc.charset AS telnet_charset, tc.identity_id AS telnet_identity_id, "
                + "lc.font_size AS local_config_font_size, lc.color_schema AS local_color_scheme, "
                + "lc.charset AS local_charset, lc.local_shell_path AS local_shell_path, "
                + "lc.local_shell_argc AS local_shell_argc, lc.start_up_snippet_id AS local_snippet_id, "
                + "i._id AS identity_id, i.title AS identity_title, i.username AS username, "
                + "i.password AS password, i.is_visible AS identity_is_visible, "
                + "k._id AS ssh_key_id, k.label AS ssh_key_title, k.privateKey AS privateKey, "
                + "k.passPhrase AS passPhrase, "
                + "s.title AS start_up_snippet_title, s.expression AS start_up_snippet_expression "
                + "FROM hosts h "
                + "LEFT JOIN ssh_config sc ON h.ssh_config_id = sc._id "
                + "LEFT JOIN telnet_config tc ON h.telnet_config_id = tc._id "
                + "LEFT JOIN local_config lc ON h.local_config_id = lc._id "
                + "LEFT JOIN identity i ON (i._id = sc.identity_id OR i._id = tc.identity_id) AND i.status != 2 "
                + "LEFT JOIN ssh_key k ON i.ssh_key_id = k._id AND k.status != 2 "
                + "LEFT JOIN snippet s ON s._id = IFNULL(sc.start_up_snippet_id, lc.start_up_snippet_id) "
                + "AND s.status != 2");

        // Hosts as sent to the server: references by server id where known
        db.execSQL("CREATE VIEW host_api AS SELECT "
                + "h._id AS _id, h.address AS address, h.title AS title, h.host_os AS host_os, h.icon AS icon, "
                + "h.interaction_date AS interaction_date, h.backspace_type AS backspace_type, "
                + "h.status AS status, "
                + externalId("sc", "h.ssh_config_id") + " AS ssh_config_id, "
                + externalId("tc", "h.telnet_config_id") + " AS telnet_config_id, "
                + externalId("g", "h.group_id") + " AS group_id "
                + "FROM hosts h "
                + "LEFT JOIN ssh_config sc ON h.ssh_config_id = sc._id "
                + "LEFT JOIN telnet_config tc ON h.telnet_config_id = tc._id "
                + "LEFT JOIN group_t g ON h.group_id = g._id");

        // Ssh configs as sent to the server: references by server id where known
        db.execSQL("CREATE VIEW config_api AS SELECT "
                + "c._id AS _id, c.color_schema AS color_schema, c.charset AS charset, "
                + "c.font_size AS font_size, c.port AS port, c.strict_check_host_key AS strict_check_host_key, "
                + "c.use_ssh_key AS use_ssh_key, c.timeout AS timeout, c.is_forward_port AS is_forward_port, "
                + "c.keep_alive_packages AS keep_alive_packages, c.is_cursor_blink AS is_cursor_blink, "
                + "c.is_use_mosh AS is_use_mosh, c.mosh_server_command AS mosh_server_command, "
                + "c.env_variables AS env_variables, c.is_use_agent_forwarding AS is_use_agent_forwarding, "
                + "c.status AS status, "
                + externalId("p", "c.proxy_id") + " AS proxy_id, "
                + externalId("i", "c.identity_id") + " AS identity_id, "
                + externalId("s", "c.start_up_snippet_id") + " AS start_up_snippet_id "
                + "FROM ssh_config c "
                + "LEFT JOIN proxy p ON c.proxy_id = p._id "
                + "LEFT JOIN identity i ON c.identity_id = i._id "
                + "LEFT JOIN snippet s ON c.start_up_snippet_id = s._id");
    }
}
