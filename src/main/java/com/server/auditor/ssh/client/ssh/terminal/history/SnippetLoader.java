/*
 * Loads items from a session's command history instead of from the snippet database. Each distinct
 * command becomes a SnippetItem titled with its first whitespace-separated word, and for
 * duplicates only the first occurrence is kept.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

class SnippetLoader extends SnippetsLoader {
    private final CommandHistoryFragment.CommandHistoryProvider source;

    SnippetLoader(Context context, CommandHistoryFragment.CommandHistoryProvider source) {
        super(context);
        this.source = source;
    }

    @Override
    public Object loadInBackground() {
        return fetchSnippets();
    }

    @Override
    public List<SnippetItem> fetchSnippets() {
        List<SnippetItem> snippets = new ArrayList<>();

        final List<String> commands = source.getCommands();
        if (commands != null && !commands.isEmpty()) {
            final Collection<String> collection = new HashSet<>();
            for (int i = 0; i < commands.size(); i++) {
                String title = commands.get(i);
                if (!collection.contains(title)) {
                    collection.add(title);

                    // A leading space yields an empty first token, which gives an empty title. A
                    // whitespace-only command splits into no tokens and keeps the whole command as
                    // its title.
                    String[] array = commands.get(i).split("\\s+");
                    if (array.length > 0) {
                        title = array[0];
                    }

                    // The third value is the list size minus the index, so earlier commands get
                    // larger numbers. For example, ls -la, pwd, ls -la give (ls, ls -la, 3) and
                    // (pwd, pwd, 2).
                    snippets.add(new SnippetItem(title, commands.get(i), commands.size() - i));
                }
            }
        }
        return snippets;
    }
}
