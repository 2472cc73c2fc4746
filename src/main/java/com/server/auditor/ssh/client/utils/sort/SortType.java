/*
 * The two sort orders, stored in preferences by constant name.
 */
package com.server.auditor.ssh.client.utils.sort;

public enum SortType {
    ByName, ByDate
}
