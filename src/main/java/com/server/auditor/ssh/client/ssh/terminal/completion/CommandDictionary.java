/*
 * Loads a bundled JSON array of dictionary entries from a raw resource, turns each entry into a
 * Suggestion built from its command and rating, and serves that list as a suggestion source. The
 * single instance is created lazily by the first getInstance call, and the resource is parsed
 * inside that call's constructor.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.completion.Suggestion;
import com.valmenex.terminal.completion.SuggestionSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.api.models.autocomplete.DictionaryItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CommandDictionary implements SuggestionSource {

    /**
     * Filled only by loadDictionary; it stays empty if the resource has no available bytes or
     * parses to null or to an empty array.
     */
    private final List<Suggestion> items = new ArrayList<>();
    private static CommandDictionary instance;

    private CommandDictionary() {
        loadDictionary();
    }

    public static CommandDictionary getInstance() {
        if (instance == null) {
            instance = new CommandDictionary();
        }

        return instance;
    }

    private void loadDictionary() {
        Gson gson = new Gson();

        InputStream is = TermiusApplication.getTermiusAppContext().getResources().openRawResource(R.raw.mikrotik_dictionary);

        try {
            // An available() result of zero is treated as an empty resource, and parsing is
            // skipped.
            if (is != null && is.available() > 0) {
                Type type = new TypeToken<ArrayList<DictionaryItem>>() {
                }.getType();
                List<DictionaryItem> tmp = gson.fromJson(new InputStreamReader(is), type);

                if (tmp != null && tmp.size() > 0) {
                    for (DictionaryItem di : tmp) {
                        items.add(new Suggestion(di.getCommand(), di.getRating()));
                    }
                }
            }
        } catch (IOException e) {
            // An IOException is logged and not rethrown, so the list keeps whatever was added
            // before the failure.
            Crashlytics.logException(e);
        } finally {
            // The stream is closed on every path, and a failing close is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    @Override
    public List<Suggestion> getSuggestions() {
        // Returns the field itself rather than a copy, so every caller shares this one list.
        return items;
    }
}
