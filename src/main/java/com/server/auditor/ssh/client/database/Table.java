/*
 * Holds the database table names as string constants, with the tables that belong to one
 * connection protocol grouped into nested classes.
 */
package com.server.auditor.ssh.client.database;

public class Table {
    public static final String SHORTCUT_TRAINS = "shortcut_trains";
    public static final String COMPLETION_DICTIONARY = "completion_dictionary";
    public static final String HOSTS = "hosts";
    /**
     * The table is stored as group_t, not the bare word group, so code that builds queries should
     * use this constant instead of typing the name.
     */
    public static final String GROUP = "group_t";

    public static final String PARENT_GROUP = "parent_group";
    public static final String KNOWN_HOSTS = "known_hosts";
    public static final String IDENTITY = "identity";
    public static final String HISTORY = "history";
    public static final String HISTORY_DATES = "history_dates";
    public static final String PORT_FORWARDING = "port_forwarding";
    public static final String LAST_CONNECTION = "last_connection";
    public static final String LAST_CONNECTION_CACHE = "last_connection_cache";
    /**
     * The constant's name and the table's name differ: the table is users_keys.
     */
    public static final String USERS_ADDITIONAL_KEYS = "users_keys";
    public static final String CHAIN_HOSTS = "chain_hosts";
    public static final String PROXY = "proxy";
    public static final String TAG = "tags";
    public static final String TAG_HOST = "tag_host";
    public static final String SNIPPET = "snippet";
    public static final String SNIPPET_HOST = "snippet_host";
    public static final String PORT_KNOCKINGS = "port_knockings";

    /**
     * SSH.IDENTITY names its own table, ssh_identity, which is separate from the top-level
     * IDENTITY table.
     */
    public static final class SSH {
        public static final String KEY = "ssh_key";
        public static final String CONFIG = "ssh_config";
        public static final String IDENTITY = "ssh_identity";
    }

    /**
     * Telnet has only a config table among these names.
     */
    public static final class TELNET {
        public static final String CONFIG = "telnet_config";
    }

    /**
     * Local sessions likewise have just a config table.
     */
    public static final class LOCAL {
        public static final String CONFIG = "local_config";
    }
}
