/*
 * Holds one URI parsed from a fixed literal at class load and hands it out; it stays null only if
 * that parse throws.
 */
package com.server.auditor.ssh.client.utils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URI;
import java.net.URISyntaxException;

public final class LocalHostUri {

    private static URI localUri;
    static {
        try {
            localUri = new URI("local://user@local");
        } catch (URISyntaxException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static URI getLocalUri() {
        return localUri;
    }


}
