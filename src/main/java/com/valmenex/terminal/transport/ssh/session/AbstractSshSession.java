/*
 * Builds and runs one JSch SSH session, then hands the connected session to subclass hooks. The
 * session is reached either directly, optionally through an HTTP or SOCKS5 proxy, or by hopping
 * through a chain of hosts over local port forwards. connect() picks the path, starts a keep-alive
 * timer and a 500 ms polling timer, and then notifies the event handler; disconnect() marks the
 * shared SessionState closed and tears the session down. One lock object is shared with every
 * PromptUserInfo created here, and onOpen/onClose wake the threads waiting on it.
 */
package com.valmenex.terminal.transport.ssh.session;

import android.text.TextUtils;

import com.valmenex.terminal.session.base.ProgressCallback;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.SshHostList;
import com.valmenex.terminal.transport.ssh.session.userinfo.PromptUserInfo;
import com.valmenex.terminal.transport.ssh.core.types.CompressionMode;
import com.valmenex.terminal.transport.ssh.core.listeners.SessionListener;
import com.valmenex.terminal.transport.ssh.shell.ConnectionListener;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import logging.debug.Logger2;

public abstract class AbstractSshSession implements SessionListener {

    private static final int compressionDisabled = CompressionMode.toLevel(CompressionMode.Disabled);

    protected Session session;

    /**
     * Monitor given to every PromptUserInfo this class creates; onOpen and onClose call notifyAll
     * on it.
     */
    private final Object lock = new Object();

    private String host;
    private int port;
    private String user;
    private String password;
    private String privateKey;
    private String publicKey;
    private String passphrase;

    private HostKeyStore proxyConfig;
    private SshHostList hostChain;
    private int aliveCountMax;
    private int aliveIntervalSec;
    private int timeoutSec = 60;

    private ConnectionListener eventHandler;
    private ProgressCallback trafficListener;
    private SessionState userState;

    private Timer pollTimer = new Timer();
    private Timer keepAliveTimer = new Timer();

    private int compressionLevel = compressionDisabled;
    private File knownHostsFile;
    private SshSessionLogger logger = new SshSessionLogger();
    /**
     * Replaced on every connect; the polling task reads its in and out byte counters.
     */
    private TrafficCountingSocketFactory trafficCounter;

    public AbstractSshSession(String host, int port,
                              String user, String password,
                              String publicKey, String passphrase, String privateKey,
                              HostKeyStore proxyConfig,
                              SshHostList hostHopList,
                              int keepAliveInterval,
                              int maxServerKeepAliveCount,
                              int timeout) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        // A null passphrase becomes empty, and addIdentity then passes an empty one to JSch as no
        // passphrase.
        if (passphrase != null) {
            this.passphrase = passphrase;
        } else {
            this.passphrase = "";
        }
        this.proxyConfig = proxyConfig;
        this.hostChain = hostHopList;
        this.aliveCountMax = maxServerKeepAliveCount;
        this.aliveIntervalSec = keepAliveInterval;
        this.timeoutSec = timeout;
    }

    private Properties buildConfig() {
        Properties config = new Properties();

        // With "ask", JSch consults the session's UserInfo (a PromptUserInfo when userState is
        // set) before accepting an unknown or changed host key.
        config.put("StrictHostKeyChecking", "ask");

        return config;
    }

    public void setTrafficListener(ProgressCallback callback) {
        this.trafficListener = callback;
    }

    private void addDefaultIdentity(JSch jsch) {
        addIdentity(jsch, privateKey, publicKey, passphrase);
    }

    private void addIdentity(JSch jsch, String privateKey, String publicKey, String passphrase) {
        // Without a private key no identity is added for this host.
        if (privateKey == null) return;

        // Any failure while loading the key is reported and swallowed, so the connection still
        // goes ahead without this identity.
        try {
            // An empty public key is passed to JSch as null.
            byte[] publicKeyBytes = TextUtils.isEmpty(publicKey) ? null : publicKey.getBytes();

            jsch.addIdentity("Current keys", privateKey.getBytes(), publicKeyBytes,
                    passphrase.isEmpty() ? null : passphrase.getBytes());
        } catch (Exception e){
            ErrorReporter.getInstance().getHandler().reportError(e);
            ThrowableExtension.printStackTrace(e);
        }
    }

    private Session connectDirect() throws JSchException {
        JSch jsch = new JSch();

        // JSch.setLogger is static, so this logger is used by every JSch instance in the process.
        JSch.setLogger(logger);

        addDefaultIdentity(jsch);

        Session result = jsch.getSession(user, host, port);

        result.setConfig(buildConfig());

        // Only a positive level turns compression on; any other level leaves JSch's default
        // compression settings.
        if (compressionLevel > 0)
            enableCompression(result, compressionLevel);

        if (knownHostsFile != null && knownHostsFile.exists())
            jsch.setKnownHosts(knownHostsFile.getAbsolutePath());

        if (password != null)
            result.setPassword(password);

        // The proxy type must be exactly "http" or "socks". A non-positive port selects the
        // constructor without a port, so the library's default proxy port is used.
        if (proxyConfig != null && !TextUtils.isEmpty(proxyConfig.getType())) {
            Proxy proxy = null;
            if (proxyConfig.getType().equals("http")) {
                if (proxyConfig.getPort() > 0)
                    proxy = new ProxyHTTP(proxyConfig.getHost(), proxyConfig.getPort());
                else
                    proxy = new ProxyHTTP(proxyConfig.getHost());

                ((ProxyHTTP)proxy).setUserPasswd(proxyConfig.getUsername(), proxyConfig.getPassword());
            } else if (proxyConfig.getType().equals("socks")) {
                if (proxyConfig.getPort() > 0)
                    proxy = new ProxySOCKS5(proxyConfig.getHost(), proxyConfig.getPort());
                else
                    proxy = new ProxySOCKS5(proxyConfig.getHost());

                ((ProxySOCKS5)proxy).setUserPasswd(proxyConfig.getUsername(), proxyConfig.getPassword());
            }

            result.setProxy(proxy);
        }

        if (userState != null)
            result.setUserInfo(new PromptUserInfo(userState, lock));

        // Seconds are converted to milliseconds for JSch, so timeout 60 gives the socket factory
        // 60000 ms. The factory is kept so the polling task can read its traffic counters.
        configureKeepAlive(result, aliveCountMax, aliveIntervalSec, timeoutSec);
        result.setSocketFactory(trafficCounter = new TrafficCountingSocketFactory(timeoutSec * 1000));

        try {
            result.connect();
        } catch (NoClassDefFoundError e) {
            throw new JSchException("Failed to connect to session: "+e.toString());
        }

        return result;
    }

    /**
     * Connects through the configured chain of hosts; each next hop is reached
     * through a local port forward opened on the previous session.
     */
    private Session connectViaChain() throws JSchException {
        JSch jsch = new JSch();

        JSch.setLogger(logger);

        Session current = null;

        if (knownHostsFile != null && knownHostsFile.exists())
            jsch.setKnownHosts(knownHostsFile.getAbsolutePath());

        // The first hop is reached directly. An empty username is passed to JSch as null.
        HostAppModel hostModel = this.hostChain.getHostModels().get(0);
        String user = hostModel.getUsername();
        current = jsch.getSession(TextUtils.isEmpty(user) ? null : user,
                hostModel.getHost(),
                hostModel.getPort());
        current.setConfig(buildConfig());
        addIdentity(jsch, hostModel.getPrivateKey(), hostModel.getPublicKey(), hostModel.getPassphrase());

        if (hostModel.getPassword() != null)
            current.setPassword(hostModel.getPassword());

        if (userState != null) {
            userState.setHostModel(hostModel);
            current.setUserInfo(new PromptUserInfo(userState, lock));
        }

        try {
            current.connect();
        } catch (NoClassDefFoundError e) {
            throw new JSchException("Failed to connect to session: "+e.toString());
        }

        // Each later hop is reached through a forward on the previous session. With hops [A, B]
        // and target T, A forwards a free local port to B, then the session to B forwards another
        // port to T.
        for (int i = 1; i < hostChain.getHostModels().size(); i++) {
            hostModel = this.hostChain.getHostModels().get(i);
            // Local port 0 lets JSch pick a free port; the returned number becomes the loopback
            // port for the next session.
            int port = current.setPortForwardingL(0, hostModel.getHost(), hostModel.getPort());

            user = hostModel.getUsername();
            current = jsch.getSession(TextUtils.isEmpty(user) ? null : user,
                    "127.0.0.1", port);
            current.setConfig(buildConfig());
            addIdentity(jsch, hostModel.getPrivateKey(), hostModel.getPublicKey(), hostModel.getPassphrase());

            if (hostModel.getPassword() != null)
                current.setPassword(hostModel.getPassword());

            if (userState != null)
                userState.setHostModel(hostModel);

            current.setUserInfo(new PromptUserInfo(userState, lock));
            current.setHostKeyAlias(hostModel.getHost());

            current.connect();
        }

        // The final forward reaches the main host through the last hop's session. The main
        // credentials, compression and keep-alive settings apply only to this session.
        int port = current.setPortForwardingL(0, host, this.port);
        Session result = jsch.getSession(this.user, "127.0.0.1", port);

        addDefaultIdentity(jsch);

        if (compressionLevel > 0)
            enableCompression(result, compressionLevel);

        if (password != null)
            result.setPassword(password);

        // Clearing the host model marks that any prompts now concern the main host, not a hop.
        if (userState != null)
            userState.setHostModel(null);
        result.setUserInfo(new PromptUserInfo(userState, lock));

        configureKeepAlive(result, aliveCountMax, aliveIntervalSec, timeoutSec);

        result.setHostKeyAlias(host);
        result.setSocketFactory(trafficCounter = new TrafficCountingSocketFactory(timeoutSec * 1000));

        result.connect();

        return result;
    }

    /**
     * Interval and timeout arrive in seconds; for example, 30 and 60 become 30000 and 60000 ms.
     */
    private void configureKeepAlive(Session result, int aliveCountMax, int aliveIntervalSec, int timeout) throws JSchException {
        result.setServerAliveCountMax(aliveCountMax);
        result.setServerAliveInterval(aliveIntervalSec * 1000); // convert seconds to ms
        result.setTimeout(timeout * 1000);
    }

    private void enableCompression(Session result, int compressionLevel) {
        // Both directions offer the zlib variants first and still accept none if the server does
        // not compress.
        result.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
        result.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
        result.setConfig("compression_level", String.valueOf(compressionLevel));
    }

    /**
     * Sends a keep-alive message to the server.
     *
     * @return false if the session is not connected or sending failed
     */
    private boolean sendKeepAlive2() {
        try {
            if (session != null && session.isConnected()) {
                session.sendKeepAliveMsg();
                Logger2.debug("SSH sendKeepAlive()");

                return true;
            }

        } catch (Exception e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
        }

        return false;
    }

    /**
     * Schedule polling timer task and keep alive timer
     */
    private void startTimers() {
        // An interval of 0 disables the keep-alive task. Otherwise the task fires immediately and
        // then every interval seconds.
        if (aliveIntervalSec != 0) {
            keepAliveTimer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // The task cancels itself once the session is gone or a send fails.
                            if ( !sendKeepAlive2() )
                                this.cancel();
                        }
                    },
                    0,
                    aliveIntervalSec * 1000
            );
        }
        // Every 500 ms the task pushes cumulative in and out byte counts to the traffic listener.
        // On the first tick that finds the session gone, it fires onClose once and stops.
        pollTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (session != null && session.isConnected()) {
                            if (trafficListener != null && session != null)
                                trafficListener.onProgress(trafficCounter.getInDataCounter(), trafficCounter.getOutDataCounter());
                        } else {
                            notifyDisconnected();
                            this.cancel();
                        }
                    }
                },
                0,
                500
        );
    }

    /**
     * Stops the keep-alive timer; the polling timer keeps running until it sees the disconnect.
     */
    private void stopKeepAlive() {
        keepAliveTimer.cancel();
        keepAliveTimer.purge();
    }

    private void notifyConnected() {
        if (eventHandler != null)
            eventHandler.onOpen();
    }

    private void notifyDisconnected() {
        if (eventHandler != null)
            eventHandler.onClose();
    }

    protected void reportError(Exception e) {
        if (eventHandler != null)
            eventHandler.onError(e);
    }

    /**
     * Registers this session as the state's listener so that its handlers can call back
     * onOpen/onClose. userState must not be null.
     */
    public void setUserState(SessionState userState) {
        this.userState = userState;

        this.userState.setListener(this);
    }

    /**
     * Called once per successful connect, after the timers start and before onOpen is fired.
     */
    protected abstract void onSessionConnected(Session session) throws IOException, JSchException;

    protected abstract void beforeDisconnect();
    /**
     * Runs only when disconnect finds the session still connected.
     */
    protected abstract void afterDisconnect() throws JSchException;

    public final boolean connect() throws Exception {
        // A non-empty host chain takes precedence over the direct connection and its proxy
        // settings.
        if (hostChain != null && !hostChain.getHostModels().isEmpty())
            session = connectViaChain();
        else
            session = connectDirect();

        if (session != null && session.isConnected()) {
            // Timers start before the subclass hook. If that hook drops the session, the polling
            // task notices within about 500 ms and reports onClose.
            startTimers();
            onSessionConnected(session);
            notifyConnected();

            return true;
        } else
            return false;
    }

    public final void disconnect() throws JSchException {
        // beforeDisconnect and the state flags are applied even when the session is already down.
        // Once the state is marked closed, every SessionState send call returns false.
        beforeDisconnect();
        userState.setCancelled(false);
        userState.setClosed(true);

        if (this.isConnected()) {
            session.disconnect();
            this.stopKeepAlive();

            afterDisconnect();

            // Nulling the session makes isConnected false, and the polling task reports onClose on
            // its next tick.
            session = null;
        }
    }

    @Override
    public void onOpen() {
        // Sets cancelled and wakes every thread waiting on the shared lock.
        synchronized (lock) {
            if (userState != null)
                userState.setCancelled(true);

            lock.notifyAll();
        }
    }

    @Override
    public void onClose() {
        // Clears cancelled and resets prefix and suffix to null before waking the waiters.
        synchronized (lock) {
            if (userState != null) {
                userState.setCancelled(false);
                userState.setSuffix(null);
                userState.setPrefix(null);
            }

            lock.notifyAll();
        }
    }

    /**
     * The file is only read during connect, so it must be set beforehand; a file that does not
     * exist is ignored.
     */
    public void setKnownHostsFile(File file) {
        knownHostsFile = file;
    }

    public void setEventHandler(ConnectionListener handler) {
        this.eventHandler = handler;
    }

    public com.valmenex.terminal.transport.base.session.SessionLogger getLogger(){
        return logger;
    }

    /**
     * Like the known-hosts file, this only takes effect on the next connect.
     */
    public void setCompressionMode(CompressionMode compressionMode) {
        this.compressionLevel = CompressionMode.toLevel(compressionMode);
    }

    public final boolean isConnected() {
        return session != null && session.isConnected();
    }

}
