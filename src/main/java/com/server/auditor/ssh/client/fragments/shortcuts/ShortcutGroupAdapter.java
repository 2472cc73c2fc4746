/*
 * Backs the shortcut group list. It holds its own list of KeyGroup items, binds each one to a row
 * of four key views, and reorders them when the drag callback reports a move. Each group has a
 * double sort position; test() gives the moved group a position between its new neighbours, or 100
 * past an end, and then shifts it in the list, so the stored order can follow without renumbering
 * the other groups. Touching a row's drag anchor asks the drag listener to start a drag, and
 * tapping its delete view reports the row's position to the delete listener.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewStyler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ShortcutGroupAdapter extends RecyclerView.Adapter implements PositionPairPredicate {

    /**
     * setGroups copies into this list, so later adds or removes on the caller's list are not seen
     * until setGroups runs again, while the KeyGroup objects themselves are shared.
     */
    private List<KeyGroup> groups = new ArrayList<>();
    private ViewHolderCallback dragListener;
    private OnPositionSelectedListener deleteListener;

    ShortcutGroupAdapter(final ViewHolderCallback dragListener, OnPositionSelectedListener deleteListener) {
        this.dragListener = dragListener;
        this.deleteListener = deleteListener;
        // Stable ids keep views matched to groups across notifyDataSetChanged; getItemId supplies
        // each group's id.
        setHasStableIds(true);
    }

    private void setupListeners(final GroupViewHolder holder) {
        holder.dragAnchorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dragListener != null) {
                    dragListener.onViewHolderAction(holder);
                }

                // Returning false leaves the event unconsumed, so the anchor's normal touch
                // handling still runs; the drag itself starts on ACTION_DOWN alone.
                return false;
            }
        });

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    int position = holder.getAdapterPosition();
                    // A holder that is detached or waiting for a layout pass reports NO_POSITION,
                    // and such a tap is dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        deleteListener.onPositionSelected(position);
                    }
                }
            }
        });
    }

    public GroupViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.shortcuts_group, parent, false);
        GroupViewHolder viewHolder = new GroupViewHolder(root);
        setupListeners(viewHolder);
        return viewHolder;
    }

    public Object getItem(int position) {
        return groups.get(position);
    }

    public List<KeyGroup> getGroups() {
        return groups;
    }

    public void bindHolder(GroupViewHolder holder, int position) {
        KeyGroup group = groups.get(position);
        // Each group must have at least four keys, because the loop fills all four row slots from
        // group.getKeys().
        for (int i = 0; i < holder.keys.length; i++) {
            String style;
            style = group.getKeys()[i];
            holder.keys[i].setState(KeyTextView.AutocompleteState.Initial);
            KeyTextViewStyler.applyStyle("Non Terminal Light", holder.keys[i]);
            KeyTextViewStyler.applyStyle("Non Terminal Light", holder.keys[i], style, 0);

            // remove key background
            holder.keys[i].setBackgroundResource(0);
        }
    }

    public void setGroups(List<KeyGroup> groups) {
        this.groups.clear();
        this.groups.addAll(groups);
    }

    @Override
    public boolean test(int from, int to) {
        // Worked example with positions spaced 100 apart: if the first group sits at 0, moving any
        // group to index 0 gives it -100. If the last sits at 300, moving a group to the last
        // index gives it 400.
        if (to == 0) {
            groups.get(from).setPosition(groups.get(0).getPosition() - 100);
        } else if (to == groups.size() - 1) {
            groups.get(from).setPosition(groups.get(to).getPosition() + 100);
        } else if (from < to) {
            double position = groups.get(to).getPosition();
            position = ((groups.get(to + 1).getPosition() - position) / 2) + position;
            groups.get(from).setPosition(position);
        } else if (to < from) {
            double position = groups.get(to - 1).getPosition();
            position = ((groups.get(to).getPosition() - position) / 2) + position;
            groups.get(from).setPosition(position);
        }

        //Move item
        if (from < to) {
            // Adjacent swaps carry the group step by step and shift every item in between by one,
            // which is what the single notifyItemMoved below describes.
            for (int i = from; i < to; i++) {
                Collections.swap(groups, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(groups, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
        return true;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public long getItemId(int position) {
        return groups.get(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GroupViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int type) {
        return createHolder(container, type);
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {

        KeyTextView[] keys;
        View dragAnchorView;
        View deleteView;

        GroupViewHolder(View itemView) {
            super(itemView);
            dragAnchorView = itemView.findViewById(R.id.drag_anchor_view);
            deleteView = itemView.findViewById(R.id.delete_group);
            // Exactly four key slots, which matches the number of keys bindHolder reads from each
            // group.
            keys = new KeyTextView[4];
            keys[0] = (KeyTextView) itemView.findViewById(R.id.key1);
            keys[1] = (KeyTextView) itemView.findViewById(R.id.key2);
            keys[2] = (KeyTextView) itemView.findViewById(R.id.key3);
            keys[3] = (KeyTextView) itemView.findViewById(R.id.key4);
        }
    }
}
