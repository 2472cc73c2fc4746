/*
 * Keeps a set of selected row positions for a RecyclerView adapter, plus a selection-mode flag
 * that subclasses can read when binding rows. Toggling a position adds or removes it, turns the
 * mode on with the first selection and turns it off when the last one is removed. Clearing empties
 * the set and asks the view to rebind the affected rows.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private boolean selectionMode = false;
    private SparseBooleanArray selectedPositions;

    public SelectableAdapter() {
        super();
        selectedPositions = new SparseBooleanArray();
    }

    public boolean isSelected(int position) {
        // Builds a fresh list of every key and scans it, so each call costs time in proportion to
        // the number of selected rows.
        return getSelectedPositions().contains(position);
    }

    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
            selectionMode = true;
        }
        if(selectedPositions.size() == 0){
            selectionMode = false;
        }
    }

    public void startSelection() {
        selectionMode = true;
    }

    public void clearSelection() {
        // Positions are copied before the clear so that each previously selected row can still be
        // redrawn; with nothing selected, the whole list is refreshed instead.
        List<Integer> tempPositions = getSelectedPositions();
        selectedPositions.clear();
        selectionMode = false;
        if(tempPositions.size() == 0) {
            notifyDataSetChanged();
        }else for (Integer position : tempPositions) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public boolean isSelectionMode(){
        return selectionMode;
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> temp = new ArrayList<>(selectedPositions.size());
        // SparseBooleanArray keeps its keys sorted, so the list comes back in ascending position
        // order; e.g. toggling 5 and then 2 yields [2, 5].
        for (int i = 0; i < selectedPositions.size(); i++) {
            temp.add(selectedPositions.keyAt(i));
        }
        return temp;
    }
}
