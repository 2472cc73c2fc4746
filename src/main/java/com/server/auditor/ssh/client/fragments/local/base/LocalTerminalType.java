/*
 * Lists the local shell choices in spinner order, so each ordinal equals its spinner position: SH
 * 0, BASH 1, CUSTOM 2. Each type supplies the path field hint: the SH hint string, the resolved
 * bash binary path, or the custom path hint.
 */
package com.server.auditor.ssh.client.fragments.local.base;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.utils.shell.ShellPathResolver;

enum LocalTerminalType {
    SH {
        @Override
        public String getHint() {
            return TermiusApplication.getContext().getString(R.string.path_local_sh_hint);
        }
    },
    BASH {
        @Override
        public String getHint() {
            return ShellPathResolver.getPath(TermiusApplication.getContext(), "bash_bin");
        }
    },
    CUSTOM {
        @Override
        public String getHint() {
            return TermiusApplication.getContext().getString(R.string.path_local_hint);
        }
    };

    public abstract String getHint();

    /**
     * Indexes outside 0 to 2 throw ArrayIndexOutOfBoundsException.
     */
    public static LocalTerminalType fromIndex(int index) {
        return LocalTerminalType.values()[index];
    }
}
