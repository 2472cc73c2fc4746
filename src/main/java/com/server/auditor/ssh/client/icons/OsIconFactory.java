/*
 * Returns the icon provider for an OS type through HostIconResolver.fromOsModelType.
 */
package com.server.auditor.ssh.client.icons;

public final class OsIconFactory {

    private OsIconFactory() {
    }

    public static IconProvider getIcon(HostIconResolver.OsModelType osModelType) {
        return HostIconResolver.fromOsModelType(osModelType);
    }
}
