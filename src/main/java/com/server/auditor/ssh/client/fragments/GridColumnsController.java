/*
 * Keeps a RecyclerView's grid column count in line with its current width. attach stores the view
 * and registers a layout-change listener that posts updateColumns. updateColumns divides the width
 * by the desired column width, with at least one column, and installs a new GridLayoutManager. It
 * then refreshes the adapter and notifies the listener. lastWidth skips rebuilds when the width
 * has not changed. release unregisters the listener and resets that cache, so a later attach
 * starts fresh.
 */
package com.server.auditor.ssh.client.fragments;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.server.auditor.ssh.client.R;

public class GridColumnsController {

    public interface OnColumnsChangedListener {

        void onColumnsChanged(GridLayoutManager layoutManager);

    }

    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;

    /**
     * Width at the last rebuild. A view still measured at 0 width matches this initial value and
     * is skipped.
     */
    private int lastWidth = 0;

    private OnColumnsChangedListener listener;
    private View.OnLayoutChangeListener layoutChangeListener;

    private void updateColumns(final Activity activity, final int desiredColumnWidth) {
        if (recyclerView == null) {
            return;
        }
        int width = recyclerView.getWidth();
        if (width == lastWidth) {
            return;
        }

        // Integer division: a width of 1000 with a desired width of 300 gives 3 columns, and any
        // width under one column still gets 1.
        int spanCount = width / desiredColumnWidth;
        if (spanCount < 1) {
            spanCount = 1;
        }
        layoutManager = new GridLayoutManager(activity, spanCount);
        final int finalSpanCount = spanCount;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (recyclerView != null && recyclerView.getAdapter() != null
                        && recyclerView.getAdapter().getItemCount() > position) {
                    // negative view types take the whole row
                    if (recyclerView.getAdapter().getItemViewType(position) < 0) {
                        return finalSpanCount;
                    } else {
                        return 1;
                    }
                }
                // Positions beyond the adapter's item count, or any position when there is no
                // adapter, report a span of 0.
                return 0;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Requires an adapter to be set already, because getAdapter is dereferenced directly here.
        recyclerView.getAdapter().notifyDataSetChanged();
        lastWidth = width;

        if (listener != null) {
            listener.onColumnsChanged(layoutManager);
        }
    }

    public void release() {
        if (recyclerView != null && layoutChangeListener != null) {
            recyclerView.removeOnLayoutChangeListener(layoutChangeListener);
        }
        if (layoutChangeListener != null) {
            layoutChangeListener = null;
        }
        if (recyclerView != null) {
            recyclerView = null;
        }
        lastWidth = 0;
    }

    public void attach(final Activity activity, @NonNull RecyclerView recyclerView) {
        attach(activity, recyclerView, activity.getResources().getDimensionPixelSize(R.dimen.host_column_width));
    }

    public void attach(final Activity activity, @NonNull RecyclerView recyclerView, final int desiredColumnWidth) {
        this.recyclerView = recyclerView;
        layoutChangeListener = (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            if (GridColumnsController.this.recyclerView != null) {
                // The rebuild is posted rather than run inside the layout callback, so the layout
                // manager is swapped after the current layout pass.
                GridColumnsController.this.recyclerView.post(() -> updateColumns(activity, desiredColumnWidth));
            }
        };
        this.recyclerView.addOnLayoutChangeListener(layoutChangeListener);
    }

    public void setListener(OnColumnsChangedListener listener) {
        this.listener = listener;
    }

    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }

}
