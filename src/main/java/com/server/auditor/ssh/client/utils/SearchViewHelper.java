/*
 * Wraps a menu item together with the SearchView taken from its action view once, at construction.
 * The methods that touch the SearchView do nothing when it is null. The expand listener goes to
 * the menu item itself.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;

/**
 * Sets up the SearchView that sits in a menu item as its action view.
 */
public class SearchViewHelper {

    private final Activity activity;
    private final MenuItem searchItem;
    private final SearchView searchView;

    public SearchViewHelper(Activity activity, MenuItem searchItem) {
        this.activity = activity;
        this.searchItem = searchItem;
        // Captured once; a view set on the item after construction is not picked up.
        this.searchView = (SearchView) searchItem.getActionView();
    }

    // Dark query text and hint, to be readable on the light search toolbar.
    public void resetTextColor() {
        if (searchView == null) {
            return;
        }
        // The inner EditText is found by the appcompat id; if the layout lacks it, nothing is
        // recoloured.
        EditText searchText = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (searchText != null) {
            searchText.setTextColor(ContextCompat.getColor(activity, R.color.primary_text));
            searchText.setHintTextColor(ContextCompat.getColor(activity, R.color.secondary_text));
        }
    }

    /**
     * Attaches to the menu item, not the SearchView, so it works even when searchView is null.
     */
    public void setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
        searchItem.setOnActionExpandListener(listener);
    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        if (searchView != null) {
            searchView.setOnQueryTextListener(listener);
        }
    }
}
