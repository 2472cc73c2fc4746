/*
 * Drives drag-to-reorder for the shortcut group list. Rows move only up or down, and swipes and
 * long-press drags are off, so a drag starts only when other code calls the touch helper's
 * startDrag. Each move between two valid adapter positions goes to the move predicate, which
 * reorders the data. When the gesture ends, the row's elevation is reset and its final position
 * goes to the order saver to be persisted. While a row is being dragged, it is raised by the
 * drag_elevation dimension.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.server.auditor.ssh.client.R;

public class GroupTouchCallback extends ItemTouchHelper.Callback {

    private final PositionPairPredicate moveListener;
    /**
     * May be null; clearView checks it before persisting.
     */
    private ShortcutsFragment.GroupOrderSaver orderListener;

    GroupTouchCallback(PositionPairPredicate moveListener, ShortcutsFragment.GroupOrderSaver orderListener) {
        this.moveListener = moveListener;
        this.orderListener = orderListener;
    }
    
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ViewCompat.setElevation(viewHolder.itemView, 0);

        int position = viewHolder.getAdapterPosition();
        // An adapter position of NO_POSITION (-1) means the holder no longer maps to a row, so the
        // final position is only persisted for a real index.
        if (orderListener != null && position != RecyclerView.NO_POSITION) {
            orderListener.persistPosition(position);
        }

    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION) {
            // The predicate's result is not used; returning true tells ItemTouchHelper the move
            // took place, so it keeps tracking the dragged holder at its new slot.
            moveListener.test(from, to);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            float defaultElevation = viewHolder.itemView.getResources().getDimension(R.dimen.drag_elevation);
            ViewCompat.setElevation(viewHolder.itemView, defaultElevation);
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
