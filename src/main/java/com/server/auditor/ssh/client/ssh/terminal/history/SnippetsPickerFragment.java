/*
 * Shows the saved snippets in a RecyclerView and passes a tapped snippet to the click listener to
 * run in the session. createExpandListener loads the snippets from SnippetsLoader into the adapter
 * and returns their count. It runs when the view is created and again each time the panel's
 * selection ends, so edits made elsewhere appear.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.panel.SnippetSelectListener;

import java.util.List;

/**
 * Side panel page with the saved snippets; a tap runs the snippet in the current terminal session.
 */
public class SnippetsPickerFragment extends Fragment implements SidePanel {

    private SnippetSelectListener itemClickListener;
    private SnippetHistoryAdapter adapter;

    public void setItemClickListener(SnippetSelectListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Loads the snippets into the list and tells how many there are.
     */
    public int createExpandListener() {
        // Returns 0 before the view is created or once the fragment is detached, since the loader
        // needs a context.
        if (adapter == null || getContext() == null) {
            return 0;
        }
        List<SnippetItem> items = new SnippetsLoader(getContext()).fetchSnippets();
        adapter.setSnippets(items);
        adapter.notifyDataSetChanged();
        return adapter.getItemCount();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setId(R.id.recycler_view);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.addItemDecoration(new ItemDivider(inflater.getContext()));
        // The adapter passes only a position; the snippet at that position goes to the listener,
        // and the second callback always returns false.
        adapter = new SnippetHistoryAdapter(position -> {
            if (itemClickListener != null) {
                itemClickListener.onSnippetSelected(adapter.getItem(position));
            }
        }, position -> false);
        recyclerView.setAdapter(adapter);
        // Fills the list at once; the count it returns is not needed here.
        createExpandListener();
        return recyclerView;
    }

    @Override
    public void onSelectionStart() {
    }

    @Override
    public void onSelectionEnd() {
        // Reloads after the selection ends, so the list reflects snippets changed in the meantime.
        createExpandListener();
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Same check as the adapter's bounds: negative or past-the-end positions are not
        // selectable.
        return adapter != null && position >= 0 && position < adapter.getItemCount();
    }

    @Override
    public int getTitleResId() {
        return R.string.snippets_title;
    }
}
