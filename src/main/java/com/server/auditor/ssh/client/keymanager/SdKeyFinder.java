/*
 * Walks external storage recursively on an AsyncTask background thread. It adds the absolute path
 * of each regular file that KeyExporter.isLoadableKeyFile accepts, tested with the shared JSch
 * instance, to keyPaths. It then passes that list to the listener on the main thread. A listener
 * that is still null when the walk ends means the result is dropped.
 */
package com.server.auditor.ssh.client.keymanager;

import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.jcraft.jsch.JSch;
import com.server.auditor.ssh.client.keymanager.export.KeyExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SdKeyFinder {

    /**
     * Filled by the background walk and handed to the listener as is, not copied.
     */
    private final List<String> keyPaths = new ArrayList<>();
    private final JSch jsch = new JSch();

    private OnSdSearchFinishedListener listener;

    SdKeyFinder() {
    }

    private class SearchTask extends AsyncTask<Void, Void, Void> {

        private void searchDirectory(File file) {
            File[] files = file.listFiles();
            // listFiles returns null for entries it cannot list, so those are skipped.
            if (files == null)
                return;

            for (File keyFile : files) {
                if (!keyFile.isDirectory()) {
                    if (KeyExporter.isLoadableKeyFile(jsch, keyFile)) {
                        String path = keyFile.getAbsolutePath();
                        keyPaths.add(path);
                    }
                } else
                    searchDirectory(keyFile);
            }
        }

        @Nullable
        @Override
        protected Void doInBackground(Void... params) {
            searchDirectory(Environment.getExternalStorageDirectory().getAbsoluteFile());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (listener != null)
                listener.onSearchFinished(keyPaths);
        }
    }

    void startSearch() {
        new SearchTask().execute();
    }

    void setListener(OnSdSearchFinishedListener listener) {
        // Null is refused, so once set the listener is never cleared.
        if (listener == null)
            throw new NullPointerException("IOnSDSearchFinished listener is null");

        this.listener = listener;
    }
}
