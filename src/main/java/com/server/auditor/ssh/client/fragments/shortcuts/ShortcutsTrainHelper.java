/*
 * Writes shortcut groups to the shortcuts database: saveGroups cuts a flat key list into rows of
 * four, and seedDefaultShortcuts rebuilds the default rows, optionally putting pro defaults first.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardLayouts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutsTrainHelper {
    public static void saveGroups(List<String> keys) {
        ShortcutsTrainDBAdapter dbAdapter = AdapterRegistry.getInstance().getShortcutsTrainDbAdapter();
        String[] group = new String[]{"", "", "", ""};
        int i1 = 0;
        // every full group of four keys is stored as one shortcut row
        for (int i = 0; i < keys.size(); i++) {
            group[i1] = keys.get(i);
            if (i1 == group.length - 1) {
                // Order grows by 100 per full group: integer division gives keys 0 to 3 order 0
                // and keys 4 to 7 order 100; trailing keys that do not fill a group are never
                // stored.
                double order = (i / 4) * 100;
                ShortcutsTrainDBModel train = new ShortcutsTrainDBModel(group, order);
                dbAdapter.add(train);

                group = new String[]{"", "", "", ""};
                i1 = 0;
            } else {
                i1++;
            }
        }
    }

    public static void seedDefaultShortcuts(boolean keepExistent) {
        ShortcutsTrainDBAdapter dbAdapter = AdapterRegistry.getInstance().getShortcutsTrainDbAdapter();
        dbAdapter.remove(null);
        List<String> keys = new ArrayList<>(KeyboardLayouts.defaultShortcuts.length);
        // keepExistent only decides whether pro defaults are prepended and the preference flag is
        // set; the remove call above runs either way.
        if (!keepExistent && AppSettings.getInstance().isProModeActive()) {
            keys.addAll(Arrays.asList(KeyboardLayouts.proDefaultShortcuts));
            AdapterRegistry.getInstance().getSharedPreferences()
                    .edit().putBoolean("key_pro_shortcuts_promoted_v2.5.5", true).apply();
        }
        keys.addAll(Arrays.asList(KeyboardLayouts.defaultShortcuts));
        saveGroups(keys);
    }
}
