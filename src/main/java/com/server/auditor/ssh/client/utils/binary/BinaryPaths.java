/*
 * Passes both lookups to BinaryInstaller: the path of a named unpacked binary, which needs a
 * context, and the terminfo path. It adds no logic of its own.
 */
package com.server.auditor.ssh.client.utils.binary;

import android.content.Context;

import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;

/**
 * Where the binaries that BinaryInstaller unpacks are found.
 */
public final class BinaryPaths {

    private BinaryPaths() {
    }

    public static String getPath(Context context, String binary) {
        return BinaryInstaller.resolvePath(context, binary);
    }

    public static String getTerminfoPath() {
        return BinaryInstaller.getTerminfoPath();
    }
}
