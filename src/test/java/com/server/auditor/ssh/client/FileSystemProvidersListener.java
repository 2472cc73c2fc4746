package com.server.auditor.ssh.client;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * Loads the installed file system providers once, outside Robolectric's sandbox, before any test runs.
 * Robolectric's first run on a machine copies its fonts through a jar file system, which loads them; sshd-sftp's
 * provider, loaded there from inside the sandbox, fails with a ClassCastException, and the copy never completes.
 */
public class FileSystemProvidersListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // The JVM keeps the provider list from its first load, so loading it here, outside the
        // sandbox, settles it before any test opens a file system.
        FileSystemProvider.installedProviders();
    }
}
