package com.server.auditor.ssh.client;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.spi.FileSystemProvider;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** An SSH server on loopback for the tests: password or public-key login, a shell, exec, SFTP and forwarding. */
public final class LocalSshServer implements AutoCloseable {

    static {
        // Runs as soon as this class loads, before a test in the same JVM can open a file system
        // from inside the sandbox.
        loadFileSystemProviders();
    }

    private final SshServer server = SshServer.setUpDefaultServer();

    /**
     * Volatile because it is set on the test's thread and read on the server's threads each time a
     * shell opens.
     */
    private volatile boolean echoOnOutput;

    /**
     * The JVM loads the installed file system providers (sshd-sftp brings one) once, with the system class loader,
     * the first time a file system is opened (Robolectric opens one for a jar, e.g. for Typeface.createFromAsset).
     * Inside a Robolectric sandbox the provider's setup would then look up its own classes with the sandbox's
     * class loader and fail; loading them here with the system class loader as context avoids that.
     */
    public static void loadFileSystemProviders() {
        Thread thread = Thread.currentThread();
        ClassLoader sandboxLoader = thread.getContextClassLoader();
        // The sandbox's loader is put back in the finally, even if loading throws, so the thread
        // keeps its context afterwards.
        thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
        try {
            FileSystemProvider.installedProviders();
        } finally {
            thread.setContextClassLoader(sandboxLoader);
        }
    }

    public LocalSshServer(String user, String password, PublicKey acceptedKey, Path root) throws IOException {
        server.setHost("127.0.0.1");
        // 0 lets the system pick a free port; getPort returns the port actually bound once the
        // server has started.
        server.setPort(0);
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        hostKeys.setAlgorithm("RSA");
        server.setKeyPairProvider(hostKeys);
        // A null password makes every password login fail, so only public-key login remains.
        server.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password != null && password.equals(p));
        if (acceptedKey != null) {
            server.setPublickeyAuthenticator((u, k, s) -> user.equals(u) && acceptedKey.equals(k));
        }
        // With the echo on the output the shell runs on a real terminal (script's pty), as sshd runs it for a pty request
        server.setShellFactory(channel -> echoOnOutput
                ? new ProcessShellFactory("/bin/sh", "script", "-qfec", "/bin/sh", "/dev/null").createShell(channel)
                : withTerminalModes(InteractiveProcessShellFactory.INSTANCE.createShell(channel)));
        // As sshd does, an exec request runs its command line through the shell
        server.setCommandFactory((channel, command) ->
                new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        if (root != null) {
            server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        }
        server.start();
    }

    /**
     * The shell runs on pipes, not on a terminal: give it the line discipline a terminal has by default (carriage
     * return typed as newline, newline written as CR LF, typed characters echoed) unless the client set the modes.
     */
    private static Command withTerminalModes(Command shell) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        // Gathers the interfaces of the whole class chain, superinterfaces included, so the proxy
        // passes every instanceof check the shell itself passes.
        for (Class<?> type = shell.getClass(); type != null; type = type.getSuperclass()) {
            collectInterfaces(type, interfaces);
        }
        return (Command) Proxy.newProxyInstance(shell.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
                (proxy, method, args) -> {
                    // Only start(channel, env) gets a different environment; every other call
                    // reaches the shell unchanged.
                    if ("start".equals(method.getName()) && args != null && args.length == 2 && args[1] instanceof Environment) {
                        args[1] = withDefaultModes((Environment) args[1]);
                    }
                    try {
                        return method.invoke(shell, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows what the shell threw rather than the reflection wrapper, so
                        // callers see the original exception.
                        throw e.getCause();
                    }
                });
    }

    private static void collectInterfaces(Class<?> type, Set<Class<?>> interfaces) {
        for (Class<?> implemented : type.getInterfaces()) {
            // add returns false for an interface already seen, which keeps shared superinterfaces
            // from being walked twice.
            if (interfaces.add(implemented)) {
                collectInterfaces(implemented, interfaces);
            }
        }
    }

    private static Environment withDefaultModes(Environment env) {
        return (Environment) Proxy.newProxyInstance(Environment.class.getClassLoader(), new Class<?>[]{Environment.class},
                (proxy, method, args) -> {
                    if ("getPtyModes".equals(method.getName())) {
                        Map<PtyMode, Integer> modes = new EnumMap<>(PtyMode.class);
                        modes.put(PtyMode.ICRNL, 1);
                        modes.put(PtyMode.ONLCR, 1);
                        modes.put(PtyMode.ECHO, 1);
                        // Added last, so any mode the client sent overrides these defaults.
                        modes.putAll(env.getPtyModes());
                        return modes;
                    }
                    try {
                        return method.invoke(env, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** Shells opened from now on run on a terminal: what is typed and the prompt show on their output. */
    public void showEchoOnOutput() {
        echoOnOutput = true;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The line of a known-hosts file that holds this server's host key, as a client stores it once accepted. */
    public String knownHostsLine() throws Exception {
        // The provider is set to generate RSA, so the first key it loads is the host key.
        KeyPair hostKey = server.getKeyPairProvider().loadKeys(null).iterator().next();
        // The bracketed host with its port is the known-hosts form for a server that is not on
        // port 22.
        return "[127.0.0.1]:" + getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic());
    }

    @Override
    public void close() throws IOException {
        // true stops at once, without waiting for open sessions to close.
        server.stop(true);
    }
}
