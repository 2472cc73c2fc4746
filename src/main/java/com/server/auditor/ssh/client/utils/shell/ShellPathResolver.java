package com.server.auditor.ssh.client.utils.shell;

import android.content.Context;

import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;

/**
 * Path of a shell binary bundled with the app (e.g. "bash_bin").
 */
public final class ShellPathResolver {

    private ShellPathResolver() {
    }

    /**
     * shell is the file name of the bundled binary, as in the class comment.
     */
    public static String getPath(Context context, String shell) {
        return BinaryInstaller.resolvePath(context, shell);
    }
}
