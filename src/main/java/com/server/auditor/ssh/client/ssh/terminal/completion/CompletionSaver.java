/*
 * Stores newly typed terminal commands as completions. run counts the given commands that are not
 * yet in the database and hands those new models to the history completion cache. It then
 * bulk-inserts them with their counts and one shared timestamp, and finally trims the table when
 * it holds more than 5000 rows. The database adapter is fetched once, in the constructor, and is
 * reused by every step.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CompletionSaver implements Runnable {

    private List<String> commands;
    private CompletionDBAdapter database;

    public CompletionSaver(List<String> commands) {
        this.commands = commands;
        database = AdapterRegistry.getInstance().getCompletionDbAdapter();
    }

    @NonNull
    private Map<CompletionDBModel, Integer> countCompletions() {
        // Every stored completion is loaded into a set, so the lookups below use
        // CompletionDBModel's equals and hashCode.
        Set<CompletionDBModel> existingCompletions = new HashSet<>(database.getItemList(null));
        Map<CompletionDBModel, Integer> completionCounts = new HashMap<>();

        // Commands that are already stored are skipped entirely and never recounted. Example:
        // commands ls, ls, pwd with pwd already stored give a map of ls to 2.
        for (String command : commands) {
            CompletionDBModel newModel = new CompletionDBModel(command, 0L);
            if (!existingCompletions.contains(newModel)) {
                if (completionCounts.containsKey(newModel)) {
                    int count = completionCounts.get(newModel) + 1;
                    completionCounts.put(newModel, count);
                } else {
                    completionCounts.put(newModel, 1);
                }
            }
        }
        return completionCounts;
    }

    private void saveCounts(Map<CompletionDBModel, Integer> completionCounts, long currentTime) {
        // The array holds one ContentValues per distinct new command; an empty map gives an empty
        // bulk insert.
        ContentValues[] args = new ContentValues[completionCounts.size()];

        int i = 0;
        for (Map.Entry<CompletionDBModel, Integer> entry : completionCounts.entrySet()) {
            CompletionDBModel model = entry.getKey();
            // The map key itself receives its count and timestamp before it is converted.
            model.setUseCounter(entry.getValue());
            model.setUpdated(currentTime);
            args[i++] = model.toContentValues();
        }

        database.bulkInsert(args);
    }

    /**
     * Check if database size is out of limit and delete old entries.
     */
    private void trimOldEntries() {
        // Start with entries older than 9 months and move the cutoff closer until something is removed.
        for (int trimRange = 9; getEntryCount() > 5000 && trimRange >= 1; trimRange--) {

            // The cutoff is now minus trimRange months. For example, trimRange 9 deletes rows
            // whose updated_at is earlier than the same moment nine months back.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -trimRange);

            String query = String.format(Locale.getDefault(), "%s < %d",
                    "updated_at",
                    calendar.getTimeInMillis());

            int count = database.remove(query);

            // The loop stops at the first cutoff that deletes rows, even if more than 5000 rows
            // remain. If none of the nine cutoffs deletes anything, nothing is removed.
            if (count > 0) {
                timber.log.Timber.d("completion removed %d", count);
                break;
            }
        }
    }

    private int getEntryCount() {
        return database.getItemCount(null);
    }

    @Override
    public void run() {
        Map<CompletionDBModel, Integer> completionCounts = countCompletions();

        // update cache
        List<CompletionDBModel> completions = new ArrayList<>(completionCounts.size());
        completions.addAll(completionCounts.keySet());
        // The cache receives only the new models, and at this point they still carry counter 0;
        // saveCounts applies the counts afterwards.
        HistoryCompletionSource.getInstance().loadItems(completions);

        // save the counts
        saveCounts(completionCounts, System.currentTimeMillis());
        // Trimming runs after the insert, so the fresh rows count toward the 5000 limit. They
        // carry the current time, so they fall after every cutoff.
        trimOldEntries();
    }
}
