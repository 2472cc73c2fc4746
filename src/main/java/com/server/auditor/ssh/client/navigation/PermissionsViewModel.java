package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.ViewModel;

import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.SuggestionItem;

/**
 * Keeps the suggestion a user picked while a permission it needs is being requested,
 * so that it can be opened once the request is answered.
 */
public class PermissionsViewModel extends ViewModel {

    private SuggestionItem pendingItem;

    public SuggestionItem getPendingItem() {
        return pendingItem;
    }

    public void setPendingItem(SuggestionItem item) {
        pendingItem = item;
    }

    public void clearPending() {
        pendingItem = null;
    }
}
