/*
 * Probes a remote host over short-lived exec channels to learn its operating system, login shell
 * and shell history, and can also run one extra command once the session connects. detect chains
 * three steps on the IO scheduler. The OS probe feeds setOsType, the $SHELL probe feeds
 * setShellType, and the history read, which depends on that shell type, feeds applyHistory on the
 * Android main thread. Results are kept in fields and read back through buildConfig (OS) and
 * connectDirect (history). setFlags and setProbe change what those steps do, so they must be
 * called before detect or before the session connects.
 */
package com.valmenex.terminal.transport.ssh.exec;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.SshHostList;
import com.valmenex.terminal.transport.ssh.session.ChannelConnector;
import com.valmenex.terminal.transport.ssh.core.types.ChannelType;
import com.valmenex.terminal.transport.ssh.core.types.ShellType;
import com.valmenex.terminal.util.SystemInfoParser;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShellDetector extends ChannelConnector {

    /**
     * Starts as unknown and keeps that value until detect completes the matching step.
     */
    private OsType osType = OsType.Unknown;
    private ShellType shellType = ShellType.unknown;
    /**
     * Refilled in place by applyHistory, so callers of connectDirect hold this same list instance.
     */
    private List<String> history = new ArrayList<>();
    private CommandTask.OutputHandler probeHandler;
    private boolean historyEnabled = true;
    private String probeCommand;
    private boolean osProbeEnabled = true;

    /**
     * Runs the OS probe and returns its raw output, or the string Unknown when osProbeEnabled is
     * false. The script prints uname, and on a Linux host also the contents of the release files.
     */
    private String stopKeepAlive() {
        String osType = OsType.Unknown.name();

        if (osProbeEnabled) {
            CommandExecutor executor = new CommandExecutor((ChannelExec) openChannel(session, ChannelType.Exec));
            osType = executor.execute("HISTFILE=;SA_OS_TYPE=\"Linux\"\nREAL_OS_NAME=`uname`\nif [ \"$REAL_OS_NAME\" != \"$SA_OS_TYPE\" ] ;\nthen\n\techo `uname` \nelse\nDISTRIB_ID=\\\"`cat /etc/*release`\\\"\n\techo $REAL_OS_NAME;\n\techo $DISTRIB_ID;\nfi;\nexit;\n");

            // The POSIX probe was rejected, so try a RouterOS command instead
            if (osType.contains("bad command")) {
                // A new channel is opened because execute disconnects the one it used.
                CommandExecutor simpleExecutor = new CommandExecutor((ChannelExec) openChannel(session, ChannelType.Exec));
                osType = simpleExecutor.execute(":put [/system resource get platform]");
            }
        }

        return osType;
    }

    /**
     * Output from stopKeepAlive, including the literal Unknown, is mapped by
     * SystemInfoParser.detectOs.
     */
    private void setOsType(String osType) {
        this.osType = SystemInfoParser.detectOs(osType);
    }

    /**
     * Emits the remote value of $SHELL, or an empty string when history is disabled or no channel
     * could be opened, so the chain still reaches setShellType.
     */
    private Observable<String> notifyConnected() {
        return Observable.fromCallable(() -> {
            if (historyEnabled) {
                Channel channel = openChannel(session, ChannelType.Exec);
                if (channel != null) {
                    CommandExecutor executor = new CommandExecutor((ChannelExec) channel);

                    return executor.execute("HISTFILE=;echo $SHELL;\nexit;\n");
                }
            }

            return "";
        });
    }

    private void setShellType(String shellType) {
        this.shellType = SystemInfoParser.detectShell(shellType);
    }

    /**
     * Reads the history file chosen by shellType: bash reads .bash_history, and any other value,
     * including unknown, reads .zsh_history. Returns an empty list when history is disabled or no
     * channel opened.
     */
    private Observable<List<String>> notifyDisconnected() {
        return Observable.fromCallable(()->{
            List<String> sessionLogs = new ArrayList<>();

            if (historyEnabled) {
                Channel channel = openChannel(session, ChannelType.Exec);
                if (channel != null) {
                    CommandExecutor executor = new CommandExecutor((ChannelExec) channel);

                    final String s;
                    if (shellType == ShellType.bash) {
                        s = "cat .bash_history;\nsleep .3;\n";
                    } else {
                        s = "cat .zsh_history;\nsleep .3;\n";
                    }

                    sessionLogs.addAll(SystemInfoParser.nonEmptyLinesReversed(executor.execute(s)));
                }
            }

            return sessionLogs;
        });
    }

    /**
     * Runs on the main thread, clearing and then refilling the shared list before telling the
     * caller that detection finished.
     */
    private void applyHistory(List<String> sessionLogs, CommandTask.Callback2 callback) {
        history.clear();
        history.addAll(sessionLogs);
        callback.onDone();
    }

    public ShellDetector(final String userName, final int port, final String host,
                         final String password, final String certificateFilePath,
                         final String passphrase, final String hostKeyStoreFilePath,
                         final HostKeyStore hostKeyStore, final SshHostList sshHostList,
                         final int keepAliveInterval, final int keepAliveCountMax,
                         final int connectionTimeout) {
        super(userName, port, host, password, certificateFilePath, passphrase, hostKeyStoreFilePath,
                hostKeyStore, sshHostList, keepAliveInterval, keepAliveCountMax, connectionTimeout,
                ChannelType.Exec);
    }

    /**
     * Same as the other constructor, but lets the caller pick the channel type.
     */
    public ShellDetector(final String userName, final int port, final String host,
                         final String password, final String certificateFilePath,
                         final String passphrase, final String hostKeyStoreFilePath,
                         final HostKeyStore hostKeyStore, final SshHostList sshHostList,
                         final int keepAliveInterval, final int keepAliveCountMax,
                         final int connectionTimeout, final ChannelType channelType) {
        super(userName, port, host, password, certificateFilePath, passphrase, hostKeyStoreFilePath,
                hostKeyStore, sshHostList, keepAliveInterval, keepAliveCountMax, connectionTimeout,
                channelType);
    }

    /**
     * flatMap only sequences the steps. Each step emits one value, so each setter runs before the
     * next probe starts, and notifyDisconnected sees the shell type just set.
     */
    public void detect(CommandTask.Callback2 callback) {
        Observable.fromCallable(this::stopKeepAlive)
                .doOnNext((Consumer<String>) this::setOsType)
                .flatMap((String s) -> notifyConnected())
                .doOnNext((Consumer<String>) this::setShellType)
                .flatMap(ignored -> notifyDisconnected())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> applyHistory(result, callback));
    }

    @Override
    protected void onChannelConnected(ChannelType channelType) {

    }

    /**
     * Stores the command and handler read by onSessionConnected. Setting them after the session is
     * up has no effect until the next connect.
     */
    public void setProbe(String probeCommand, CommandTask.OutputHandler outputHandler) {
        this.probeCommand = probeCommand;
        this.probeHandler = outputHandler;
    }

    @Override
    protected void onSessionConnected(Session session) throws IOException {
        super.onSessionConnected(session);

        if (probeCommand != null) {
            openProbeChannel(session);
        }
    }

    @Override
    protected void prepareChannel(Channel channel, ChannelType channelType) throws IOException {

    }

    /**
     * Runs the probe on its own thread so onSessionConnected returns without waiting for the
     * command. Nothing runs if no channel could be opened.
     */
    private void openProbeChannel(Session session) {
        Channel channel = openChannel(session, ChannelType.Exec);
        if (channel != null) {
            CommandTask task = new CommandTask((ChannelExec) channel,
                                               probeCommand, probeHandler);
            new Thread(task).start();
        }
    }

    @Override
    protected void beforeDisconnect() {

    }

    @Override
    protected void afterDisconnect() throws JSchException {

    }

    /**
     * Returns the OS type found by detect, or Unknown before that step completes.
     */
    public OsType buildConfig() {
        return osType;
    }

    /**
     * Returns the live history list, which stays empty until detect finishes.
     */
    public List<String> connectDirect() {
        return history;
    }

    /**
     * Takes effect for the next detect, since both flags are read inside its steps.
     */
    public void setFlags(boolean osProbeEnabled, boolean historyEnabled) {
        this.osProbeEnabled = osProbeEnabled;
        this.historyEnabled = historyEnabled;
    }
}
