package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

class SnippetsLoader extends android.support.v4.content.a_2 {

    private List<SnippetItem> snippets;

    SnippetsLoader(Context context) {
        super(context);
    }

    @Override
    public void b(Object data) {
        deliverSnippets((List) data);
    }

    public void deliverSnippets(List<SnippetItem> snippets) {
        if (k()) {
            // An async query came in while this loader is stopped. We
            // don't need the result.
            return;
        }

        this.snippets =  snippets;

        if (i()) {
            // Load has been requested.
            super.b(snippets);
        }
    }

    @Override
    public Object d() {
        return fetchSnippets();
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void m() {
        if (snippets != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverSnippets(snippets);
        }

        if (v() || snippets == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            o();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void q() {
        // Attempt to cancel the current load task if possible.
        n();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void u() {
        // Ensure the loader is stopped
        q();

        if (snippets != null) {
            snippets = null;
        }
    }

    public List<SnippetItem> fetchSnippets() {
        return AdapterRegistry.getInstance().getSnippetDbAdapter().getAllSnippetItems();
    }
}
