/*
 * Provides a lazily created single instance that reads a bundled JSON raw resource of commands
 * with ratings and exposes them as suggestions. The resource is parsed once, in the constructor,
 * with Gson into DictionaryItem objects. Each item becomes a Suggestion built from its command and
 * rating. An IOException while reading or closing is reported to Crashlytics, and whatever
 * suggestions were added before the error stay in the list.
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

public final class DefaultDictionary implements SuggestionSource {
    private final List<Suggestion> items = new ArrayList<>();
    private static DefaultDictionary instance;

    private DefaultDictionary() {
        loadDictionary();
    }

    /**
     * Builds the dictionary on first call, which loads the resource; later calls return the same
     * object.
     */
    public static DefaultDictionary getInstance() {
        if (instance == null) {
            instance = new DefaultDictionary();
        }

        return instance;
    }

    private void loadDictionary() {
        Gson gson = new Gson();
        InputStream inputStream = TermiusApplication.getTermiusAppContext().getResources()
                .openRawResource(R.raw.default_dictionary);

        try {
            // An unavailable or zero-length stream leaves the list empty.
            if (inputStream != null && inputStream.available() > 0) {
                Type type = new TypeToken<ArrayList<DictionaryItem>>() {
                }.getType();

                List<DictionaryItem> dictionaryItems = gson.fromJson(new InputStreamReader(inputStream),
                        type);

                // A null or empty parse result adds nothing.
                if (dictionaryItems != null && dictionaryItems.size() > 0) {
                    for (DictionaryItem item : dictionaryItems) {
                        items.add(new Suggestion(item.getCommand(), item.getRating()));
                    }
                }
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        } finally {
            // The stream is closed whether parsing succeeded or not.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public List<Suggestion> getSuggestions() {
        // Returns the internal list itself, not a copy.
        return items;
    }
}
