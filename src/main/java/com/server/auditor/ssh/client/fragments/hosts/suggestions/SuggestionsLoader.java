/*
 * Loads the suggestion items and the recent-host items off the main thread, and caches the latest
 * result for redelivery. loadResult reads the saved hosts and the non-deleted history. It builds
 * the suggestions with SuggestionsBuilder and feeds that builder's top hosts into RecentHostsList.
 * On start a cached result is handed back, and a fresh load runs only when content changed or
 * nothing is cached.
 */
package com.server.auditor.ssh.client.fragments.hosts.suggestions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.history.HistoryHelper;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.List;

class SuggestionsLoader
        extends AsyncTaskLoader<SuggestionsLoader.Result> {

    /**
     * These lists are reused on every load, and each Result holds these same list instances. A
     * later load therefore also changes the lists inside an earlier Result.
     */
    private final List<SuggestionItem> suggestionItems = new ArrayList<>();

    private final List<SuggestionItem> recentItems = new ArrayList<>();

    private Result lastResult;

    SuggestionsLoader(@NonNull Context context) { super(context); }

    public void setResult(Result data) {
        // After a reset, results are dropped; while the loader is stopped, they are cached but not
        // delivered.
        if (isReset()) return;
        lastResult = data;
        if (isStarted()) { super.deliverResult(data); }
    }

    /**
     * Routes deliveries through setResult, so the reset check and the caching apply to them too.
     */
    @Override
    public void deliverResult(Result data) {
        setResult(data);
    }

    @Nullable
    @Override
    public Result loadInBackground() {
        return loadResult();
    }

    @Override
    protected void onStartLoading() {
        if (lastResult != null) { setResult(lastResult); }
        // A pending content change, or an empty cache, triggers a new background load even after a
        // cached result was redelivered.
        if (takeContentChanged() || (lastResult == null)) forceLoad();
    }

    @Override
    protected void onStopLoading() { cancelLoad(); }

    @Override
    protected void onReset() {
        onStopLoading();
        if (lastResult != null) { lastResult = null; }
    }

    @Nullable
    public Result loadResult() {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        List<Host> hosts = registry.getHostsDbAdapter().getItemsForBaseAdapter();
        List<UsedHost> usedHosts = HistoryHelper.toUsedHosts(
                AdapterRegistry.getInstance()
                               .getHistoryApiAdapter()
                               .getItemListWhichNotDeleted());
        SuggestionsBuilder suggestionsBuilder
                = new SuggestionsBuilder(hosts, usedHosts);
        suggestionItems.clear();
        suggestionItems.addAll(suggestionsBuilder.getSuggestions());
        List<Host> sortedHosts = suggestionsBuilder.getSortedHosts();
        RecentHostsList recentHostsList
                = new RecentHostsList(hosts, usedHosts, sortedHosts);
        recentItems.clear();
        recentItems.addAll(recentHostsList.getItems());
        lastResult = new Result(suggestionItems, recentItems);
        return lastResult;
    }

    class Result {
        private final List<SuggestionItem> suggestions;

        private final List<SuggestionItem> recentHosts;

        public Result(
                List<SuggestionItem> suggestions,
                List<SuggestionItem> recentHosts) {
            this.suggestions = suggestions;
            this.recentHosts = recentHosts;
        }

        public List<SuggestionItem> getSuggestions() { return suggestions; }

        public List<SuggestionItem> getRecentHosts() { return recentHosts; }
    }
}
