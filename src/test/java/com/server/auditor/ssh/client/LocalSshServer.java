package com.server.auditor.ssh.client;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.spi.FileSystemProvider;
import java.security.PublicKey;
import java.util.Collections;

/** An SSH server on loopback for the tests: password or public-key login, a shell, exec, SFTP and forwarding. */
public final class LocalSshServer implements AutoCloseable {

    static {
        loadFileSystemProviders();
    }

    private final SshServer server = SshServer.setUpDefaultServer();

    /**
     * The JVM loads the installed file system providers (sshd-sftp brings one) once, with the system class loader,
     * the first time a file system is opened (Robolectric opens one for a jar, e.g. for Typeface.createFromAsset).
     * Inside a Robolectric sandbox the provider's setup would then look up its own classes with the sandbox's
     * class loader and fail; loading them here with the system class loader as context avoids that.
     */
    public static void loadFileSystemProviders() {
        Thread thread = Thread.currentThread();
        ClassLoader sandboxLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
        try {
            FileSystemProvider.installedProviders();
        } finally {
            thread.setContextClassLoader(sandboxLoader);
        }
    }

    public LocalSshServer(String user, String password, PublicKey acceptedKey, Path root) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(0);
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        hostKeys.setAlgorithm("RSA");
        server.setKeyPairProvider(hostKeys);
        server.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password != null && password.equals(p));
        if (acceptedKey != null) {
            server.setPublickeyAuthenticator((u, k, s) -> user.equals(u) && acceptedKey.equals(k));
        }
        server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        if (root != null) {
            server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        }
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
