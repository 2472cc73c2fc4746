/*
 * Keeps the app's known-hosts file and the known-hosts table in step. importFromFile parses the
 * file and adds entries the table lacks, and exportToFile rewrites the file from rows not marked
 * deleted. Once startWatching is called, a FileObserver runs importFromFile each time a writer
 * closes the file. All members are static and share the observer built in the static initializer.
 * Failures are logged to Crashlytics and swallowed, so results may be partial.
 */
package com.server.auditor.ssh.client.utils;

import android.os.FileObserver;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KnownHostsFileSync {

    /**
     * Encoded once at class load; if encoding fails it falls back to an empty array.
     */
    private static byte[] newlineBytes;
    private static final byte[] spaceBytes = new byte[]{' '};
    private static FileObserver observer;

    static {
        try {
            newlineBytes = "\n".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
            newlineBytes = new byte[0];
        }

        String knownHostsFilePath = AdapterRegistry.getInstance().getKnownHostsFile().getAbsolutePath();
        // Bound to the file path resolved at class load and fired only by CLOSE_WRITE. Because
        // exportToFile writes this same file, an export made while watching is read straight back
        // in, and the import then skips rows the table already has.
        observer = new FileObserver(knownHostsFilePath, FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int eventType, String path) {
                importFromFile();
            }
        };
    }

    public static void importFromFile() {
        List<KnownHostsDBModel> items = readKnownHostsFile();
        KnownHostsDBAdapter dbAdapter = AdapterRegistry.getInstance().getKnownHostsDbAdapter();
        List<KnownHostsDBModel> dbItems = dbAdapter.getAllItems();

        // Membership uses the model's equality, so only file entries missing from the table are
        // added. The analytics property is refreshed with the table's count after each add.
        for (KnownHostsDBModel item: items) {
            if (!dbItems.contains(item)) {
                dbAdapter.add(item);
                int knownHostsCount = AdapterRegistry.getInstance().getKnownHostsDbAdapter()
                        .getKnownHostsItems().size();
                AnalyticsTracker.getInstance().setIntProperty("KnownHosts", knownHostsCount);
            }
        }
    }

    public static void exportToFile() {
        List<KnownHostsDBModel> items = AdapterRegistry.getInstance().getKnownHostsDbAdapter()
                .getItemListWhichNotDeleted();
        File knownHostsFile = AdapterRegistry.getInstance().getKnownHostsFile();

        // Passing the rows through a HashSet drops duplicates under the model's equality, so each
        // entry is written once, in the set's iteration order.
        Set<KnownHostsDBModel> itemSet = new HashSet<>(items);
        items = new ArrayList<>(itemSet);

        FileOutputStream outputStream = null;
        try {
            // Opening the stream truncates the file, so afterwards it holds only what this loop
            // writes.
            outputStream = new FileOutputStream(knownHostsFile);

            for (KnownHostsDBModel item: items) {
                // Only keys of the form "type base64" with exactly two whitespace-separated parts
                // are written, as "hostname type base64" lines. Re-encoding with NO_WRAP keeps
                // each key on one line. A key that fails to decode throws, which ends the export
                // with the earlier entries already written.
                String[] parts = item.getPublicKey().split("\\s+");
                if (parts.length == 2) {
                    byte[] keyBytes = Base64.decode(parts[1], Base64.DEFAULT);
                    outputStream.write(item.getHostname().getBytes("UTF-8"));
                    outputStream.write(spaceBytes);
                    outputStream.write(parts[0].getBytes("UTF-8"));
                    outputStream.write(spaceBytes);
                    outputStream.write(Base64.encode(keyBytes, Base64.NO_WRAP));
                    outputStream.write(newlineBytes);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public static void startWatching() {
        observer.startWatching();
    }

    public static void stopWatching() {
        observer.stopWatching();
    }

    private static List<KnownHostsDBModel> readKnownHostsFile() {
        File knownHostsFile = AdapterRegistry.getInstance().getKnownHostsFile();
        Set<KnownHostsDBModel> knownHostsItems = new HashSet<>();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            // A missing file raises FileNotFoundException, which is an IOException, so the result
            // is simply empty.
            fileReader = new FileReader(knownHostsFile);
            bufferedReader = new BufferedReader(fileReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // A line needs at least three fields. The first is the host name, and the next two
                // are joined with one space to form the public key. Any later fields are dropped,
                // and repeated lines collapse in the set.
                String[] parts = line.split("\\s+");
                if (parts.length > 2 && parts[2] != null) {
                    knownHostsItems.add(new KnownHostsDBModel(parts[0], parts[1].concat(" ").concat(parts[2])));
                }
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }

            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }

        ArrayList<KnownHostsDBModel> knownHostsDBModels = new ArrayList<>(knownHostsItems.size());
        knownHostsDBModels.addAll(knownHostsItems);
        return knownHostsDBModels;
    }

}
