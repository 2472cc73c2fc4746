package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

/**
 * Loads all saved snippets and caches the last result for redelivery on restart. SnippetLoader
 * overrides fetchSnippets to read history instead.
 */
class SnippetsLoader extends android.support.v4.content.AsyncTaskLoader {

    private List<SnippetItem> snippets;

    SnippetsLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Object data) {
        // Unchecked cast; loadInBackground returns fetchSnippets(), which is a List<SnippetItem>.
        deliverSnippets((List) data);
    }

    public void deliverSnippets(List<SnippetItem> snippets) {
        if (isReset()) {
            // An async query came in while this loader is stopped. We
            // don't need the result.
            return;
        }

        // The result is cached even while stopped, so onStartLoading can deliver it without
        // reloading.
        this.snippets =  snippets;

        if (isStarted()) {
            // Load has been requested.
            super.deliverResult(snippets);
        }
    }

    @Override
    public Object loadInBackground() {
        return fetchSnippets();
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (snippets != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverSnippets(snippets);
        }

        if (takeContentChanged() || snippets == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // Dropping the cache makes the next start reload.
        if (snippets != null) {
            snippets = null;
        }
    }

    /**
     * Runs on the loader's background thread. Subclasses override it to change the data source.
     */
    public List<SnippetItem> fetchSnippets() {
        return AdapterRegistry.getInstance().getSnippetDbAdapter().getAllSnippetItems();
    }
}
