/*
 * RecyclerView adapter for a remote file listing, with per-row selection and in-place name
 * filtering. Rows are inflated and bound through SftpItemViewHolder, which also receives the
 * shared item callback and the current show-more-info preference. Filtering works on two lists:
 * saveItems snapshots the visible list into allItems, filter rebuilds the visible list from that
 * snapshot, and restoreItems puts the full snapshot back. saveItems must therefore run before the
 * first filter call, or the result is empty.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.models.viewholders.SftpItemViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SftpListAdapter extends SelectableAdapter {
    private List<FileModel> filteredItems = new ArrayList<>();
    private final List<FileModel> allItems = new ArrayList<>();
    private SharedPreferences prefs;
    private boolean moreInfoForFiles;

    private boolean firstBindPending = true;

    private long animationDuration = 300;

    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to registered
     * listeners; unregisterPrefListener must be called when the adapter is discarded.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (preferences, key) -> {
                if (key.equals("more_info_for_files")) {
                    moreInfoForFiles = preferences.getBoolean(key, true);
                }
            };

    private ItemActionCallback listener;

    public SftpListAdapter(Context context, List<FileModel> dataSet, ItemActionCallback listener) {
        super();
        // The caller's list is used as is, so filter and restoreItems, which clear and refill it
        // in place, also change the list the caller holds.
        filteredItems = dataSet;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        moreInfoForFiles = prefs.getBoolean("more_info_for_files", true);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        this.listener = listener;
    }

    public FileModel getItem(int position) {
        return filteredItems.get(position);
    }

    public SftpItemViewHolder createHolder(ViewGroup parent, int viewType) {
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sa_sftp_item, parent, false);
        return new SftpItemViewHolder(v, listener);
    }

    public void clearStaleSelection(){
        // Drops selected positions that no longer exist after the list shrank. For example, with 3
        // items and positions 1 and 4 selected, 4 is toggled off and 1 stays. The loop runs over a
        // copied list, so toggling does not disturb it.
        if(getSelectedCount() > 0) {
            List<Integer> temp = getSelectedPositions();
            for (Integer index : temp) {
                if (index >= filteredItems.size()) toggleSelection(index);
            }
        }
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void bindItem(SftpItemViewHolder holder, int position) {
        FileModel item = filteredItems.get(position);
        holder.bindSelection(item, isSelected(position));
        // The first-bind flag reaches the holder only for position 0, and only once, until
        // setFirstBindPending(true) sets it again.
        holder.bind(item, moreInfoForFiles, firstBindPending && position == 0);
        if (firstBindPending && position == 0)
            firstBindPending = false;
    }

    public void filter(String text) {
        // Matching is a case-insensitive substring test against allItems: "doc" keeps
        // "MyDocs.txt", and an empty string keeps every item.
        text = text.toLowerCase(Locale.getDefault());
        filteredItems.clear();
        List<FileModel> temp = new ArrayList<>();
        for(FileModel item : allItems)
            if(item.getName().toLowerCase(Locale.getDefault()).contains(text))
                temp.add(item);
        filteredItems.addAll(temp);
        notifyDataSetChanged();
    }

    public void setFirstBindPending(boolean firstBindPending) {
        this.firstBindPending = firstBindPending;
    }

    public void unregisterPrefListener() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    public void saveItems() {
        // Copies the visible rows into the snapshot; filtering and restoring both read from this
        // copy.
        allItems.clear();
        allItems.addAll(filteredItems);
    }

    public void restoreItems() {
        filteredItems.clear();
        filteredItems.addAll(allItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change whenever filtering removes or shifts rows.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindItem((SftpItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
