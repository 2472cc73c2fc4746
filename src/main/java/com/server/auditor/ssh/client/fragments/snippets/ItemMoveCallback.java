/*
 * Runs drag-to-reorder for a RecyclerView through ItemTouchHelper. Rows can be dragged only up or
 * down, and swiping is off. A drag never starts on long press, so the owning screen must call
 * ItemTouchHelper.startDrag itself. Each move step passes its two adapter positions to
 * ItemTouchAdapter.onItemMove, and the adapter's answer decides whether the helper treats the step
 * as done. While a row is dragged it is raised to a dimension-resource elevation, and the
 * elevation is reset to zero when the row is released.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.server.auditor.ssh.client.R;

public class ItemMoveCallback extends ItemTouchHelper.Callback {
  private final ItemTouchAdapter adapter;

  ItemMoveCallback(ItemTouchAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return false;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return false;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder) {
    // With swipe flags at 0, isItemViewSwipeEnabled returning false is backed up here as well, so
    // onSwiped has nothing to react to.
    final int dragFlags = ItemTouchHelper.UP
            | ItemTouchHelper.DOWN;
    final int swipeFlags = 0;
    return makeMovementFlags(dragFlags, swipeFlags);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView,
                        RecyclerView.ViewHolder source,
                        RecyclerView.ViewHolder target) {
    final int fromPos = source.getAdapterPosition();
    final int toPos = target.getAdapterPosition();

    // A holder that is being removed or is waiting for a layout pass reports NO_POSITION (-1), so
    // the move is refused instead of passing -1 to the adapter.
    if (fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) {
      return false;
    }

    return adapter.onItemMove(fromPos, toPos);
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    // not happen
  }

  @Override
  public void clearView(RecyclerView recyclerView,
                        RecyclerView.ViewHolder viewHolder) {
    super.clearView(recyclerView, viewHolder);
    // Undoes the lift applied in onSelectedChanged, so a dropped or cancelled row lies flat again.
    ViewCompat.setElevation(viewHolder.itemView, 0);
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // Only the drag state raises the row; a change to idle leaves the elevation to clearView.
    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
      ViewCompat.setElevation(viewHolder.itemView, viewHolder.itemView.getResources().getDimension(R.dimen.drag_elevation));
    }
    super.onSelectedChanged(viewHolder, actionState);
  }
}
