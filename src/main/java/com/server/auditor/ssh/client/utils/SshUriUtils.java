/*
 * Builds ssh and telnet URIs from user, host and port. It returns null instead of throwing
 * whenever the host fails the IPv4, IPv6 or hostname checks, or the port falls outside 1..65535.
 * IPv6 hosts are bracketed before the URI is built.
 */
package com.server.auditor.ssh.client.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public final class SshUriUtils {

    private static final int DEFAULT_SSH_PORT = 22;
    private static final int DEFAULT_TELNET_PORT = 23;
    private static final int MAX_PORT = 65535;

    /**
     * Total length 1–253; each label is 1–63 letters, digits or underscores, with no hyphen at
     * either end; a trailing dot is allowed.
     */
    private static final Pattern HOSTNAME = Pattern.compile(
            "^(?=.{1,253}$)([A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)(\\.[A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)*\\.?$");
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    /**
     * A broad check: any run of hex digits, colons and dots with at least one colon, plus an
     * optional %zone.
     */
    private static final Pattern IPV6 = Pattern.compile("^[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*(%[\\w.]+)?$");

    private SshUriUtils() {
    }

    // ssh://user@host:port, or null when the parts do not make a valid address.
    @Nullable
    public static URI sshUri(String user, String host, Integer port) {
        // A null, 0 or negative port becomes 22; ports above 65535 make buildUri return null.
        return buildUri("ssh", user, host, port == null || port <= 0 ? DEFAULT_SSH_PORT : port);
    }

    /**
     * Takes host before user, the opposite of sshUri.
     */
    @Nullable
    public static URI telnetUri(String host, String user, int port) {
        return buildUri("telnet", user, host, port <= 0 ? DEFAULT_TELNET_PORT : port);
    }

    public static boolean isValidSshUri(URI uri) {
        // A URI without a port reports -1, which counts as valid.
        return uri != null && isValidSshHost(uri.getHost())
                && (uri.getPort() == -1 || isValidPort(uri.getPort()));
    }

    public static boolean isValidSshHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        host = host.trim();
        // Brackets are removed for the check, so "[::1]" is tested as "::1".
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return IPV4.matcher(host).matches() || IPV6.matcher(host).matches()
                || HOSTNAME.matcher(host).matches();
    }

    // Whether the user name makes a valid address together with a host, e.g. user@localhost.
    public static boolean isLocalhostAvailable(String user) {
        // The localhost host always passes the host check, so the result turns on whether the URI
        // can be built with this user.
        return sshUri(user, "localhost", DEFAULT_SSH_PORT) != null;
    }

    private static boolean isValidPort(int port) {
        return port > 0 && port <= MAX_PORT;
    }

    @Nullable
    private static URI buildUri(String scheme, String user, String host, int port) {
        if (!isValidSshHost(host) || !isValidPort(port)) {
            return null;
        }
        // Trimmed again because isValidSshHost trimmed only its own copy.
        host = host.trim();
        // IPv6 literals need brackets inside a URI, e.g. "::1" becomes "[::1]"; an already
        // bracketed host is left alone.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        // Empty or null user gives no user info, so the URI has no "user@" part.
        String userInfo = TextUtils.isEmpty(user) ? null : user;
        try {
            URI uri = new URI(scheme, userInfo, host, port, null, null, null);
            // A URI that comes back without a host is rejected like any other invalid input.
            if (uri.getHost() == null) {
                return null;
            }
            return uri;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
