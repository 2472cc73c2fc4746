/*
 * Pads every RecyclerView item equally, whatever its position or column: the left and right sides
 * get the horizontal spacing, and the top and bottom sides get the vertical spacing.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.server.auditor.ssh.client.R;

public class ColumnSpacingDecoration extends RecyclerView.ItemDecoration {
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    public ColumnSpacingDecoration(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    /**
     * getItemOffsets reads this field on every call, so a new value applies to offsets computed
     * after the change.
     */
    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int item_width = parent.getContext().getResources().getDimensionPixelSize(R.dimen.host_column_width);
        final int displayWidth = parent.getContext().getResources().getDisplayMetrics().widthPixels;
        int columns = displayWidth / item_width;

        // Each side gets the full spacing, so two neighbouring items sit twice the spacing apart:
        // with 8 px horizontal spacing, the gap between two columns is 16 px.
        outRect.left = horizontalSpacing;
        outRect.right = horizontalSpacing;
        outRect.bottom = verticalSpacing;
        outRect.top = verticalSpacing;
    }
}
