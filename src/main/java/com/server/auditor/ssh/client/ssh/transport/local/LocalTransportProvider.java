/*
 * Supplies a PTY shell transport of the Local connection type for a given shell binary and working
 * directory. get() delegates to createTransport(), which builds a new transport on every call. It
 * attaches a start listener that, for the app's bundled shells, changes to external storage and
 * clears the screen once the shell starts.
 */
package com.server.auditor.ssh.client.ssh.transport.local;

import android.content.Context;
import android.os.Environment;

import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.valmenex.terminal.transport.shell.PtyShellTransport;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;
import com.server.auditor.ssh.client.utils.binary.BinaryPaths;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements TransportSupplier without a type argument, so get() may return any SessionTransport.
 */
public final class LocalTransportProvider implements TransportSupplier {
    private String shellPath;
    private String workingDir;

    public LocalTransportProvider(String shellPath, String workingDir) {
        this.shellPath = shellPath;
        this.workingDir = workingDir;
    }

    /**
     * Returns true only when the path matches neither the path_local_sh_hint resource nor the
     * bundled bash_bin path. A null path returns false, so it is treated like a bundled shell and
     * still gets the cd step.
     */
    private boolean isCustomShell(String shellPath) {
        if(shellPath == null) {
            return false;
        }
        Context context = TermiusApplication.getAppContext();
        String linux_term_shell = context.getString(R.string.path_local_sh_hint);
        String custom_term_sh = BinaryPaths.getPath(context, "bash_bin");
        return !shellPath.equals(linux_term_shell) && !shellPath.equals(custom_term_sh);
    }

    @Override
    public SessionTransport get() {
        return createTransport();
    }

    public TerminalTransport createTransport() {
        List<String> environment = new ArrayList<>();
        //检查当前创建shell session是否是预设的
        boolean skipCd = isCustomShell(this.shellPath);

        CdStartupWriter writer = new CdStartupWriter();
        writer.setSkipCd(skipCd);
        // The environment list is created empty just above, so no extra variables are passed to
        // the shell.
        return new PtyShellTransport(ConnectionType.Local, this.shellPath, new String[] {""}, environment, this.workingDir, writer);
    }

    /**
     * Runs once the PTY shell has started and writes commands to its input stream as if the user
     * had typed them.
     */
    private static class CdStartupWriter implements PtyShellTransport.ShellStartListener {

        private boolean skipCd = false;

        private void setSkipCd(boolean skipCd) {
            this.skipCd = skipCd;
        }

        @Override
        public void onStart(FileOutputStream stream) {
            // Set when the shell is custom, so user-chosen shells start without the cd and clear.
            if (skipCd) return;
            // The string ends with a newline, so the shell runs both commands at once. For
            // example, with storage at /storage/emulated/0 it sends "cd /storage/emulated/0", then
            // "clear".
            String cmd = String.format("cd %s\n clear\n", Environment.getExternalStorageDirectory().getAbsolutePath());
            try {
                stream.write(cmd.getBytes());
                stream.flush();
            } catch (IOException ignored) {
                // no action needed
            }
        }
    }
}
