/*
 * Lists the commands of the current terminal session in a RecyclerView and passes a tapped one to
 * the select listener. The owner supplies the command strings through setHistoryCommands, and
 * reload turns them into snippet items through SnippetLoader. The list is rebuilt when the view is
 * created, when new commands arrive after that, and each time the panel's selection starts.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Side panel page with the commands typed in the current terminal session; a tap sends the command again.
 */
public class CommandHistoryFragment extends Fragment implements SidePanel {

    public interface CommandHistoryProvider {
        List<String> getCommands();
    }

    /**
     * Starts empty, so a reload before any commands arrive shows an empty list.
     */
    private List<String> historyCommands = new ArrayList<>();
    private SnippetSelectListener itemSelectListener;
    private SnippetHistoryAdapter adapter;
    private RecyclerView recyclerView;

    public void setItemSelectListener(SnippetSelectListener listener) {
        this.itemSelectListener = listener;
    }

    public void setHistoryCommands(List<String> commands) {
        // Null becomes an empty list; before onCreateView there is no adapter, and the list is
        // loaded when the view is created.
        this.historyCommands = commands != null ? commands : new ArrayList<>();
        if (adapter != null) {
            reload();
        }
    }

    public int getHistoryCount() {
        // Returns 0 until the view, and with it the adapter, exists.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setId(R.id.recycler_view);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.addItemDecoration(new ItemDivider(inflater.getContext()));
        // The adapter reports a position, and the item at that position is handed on; the second
        // callback always returns false.
        adapter = new SnippetHistoryAdapter(position -> {
            if (itemSelectListener != null) {
                itemSelectListener.onSnippetSelected(adapter.getItem(position));
            }
        }, position -> false);
        recyclerView.setAdapter(adapter);
        reload();
        return recyclerView;
    }

    private void reload() {
        // The loader reads the current commands through the lambda, so a replaced list is picked
        // up on the next reload.
        SnippetLoader loader = new SnippetLoader(getContext(), () -> historyCommands);
        List<SnippetItem> items = loader.fetchSnippets();
        adapter.setSnippets(items);
        // notifyDataSetChanged redraws every row, since the whole list may have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionStart() {
        // Refreshes only once the view exists, so opening the panel shows commands typed since the
        // last load.
        if (adapter != null) {
            reload();
        }
    }

    @Override
    public void onSelectionEnd() {
    }

    @Override
    public boolean isItemSelectable(int position) {
        // True only for positions inside the loaded list; a negative position or one past the end
        // returns false.
        return adapter != null && position >= 0 && position < adapter.getItemCount();
    }

    @Override
    public int getTitleResId() {
        return R.string.history_item_title_related;
    }
}
