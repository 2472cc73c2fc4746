package com.server.auditor.ssh.client.utils.binaries;

import android.os.Build;

/**
 * Names the folder of a binaries archive that holds the build for this device's ABI,
 * as a path part: "/&lt;abi&gt;/".
 */
public class AbiResolver {

    private static AbiResolver instance;

    public static synchronized AbiResolver getInstance() {
        if (instance == null) {
            instance = new AbiResolver();
        }
        return instance;
    }

    public String getAbiPath() {
        // SUPPORTED_ABIS is ordered by preference, so its first entry is the device's primary ABI,
        // e.g. "/arm64-v8a/". CPU_ABI is used only when the list is empty.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        return "/" + abi + "/";
    }
}
