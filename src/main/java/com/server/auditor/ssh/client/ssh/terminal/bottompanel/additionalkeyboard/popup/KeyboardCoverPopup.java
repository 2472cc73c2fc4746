/*
 * Shows a popup of key groups over the bottom part of the screen that lies below the window's
 * visible frame, such as the space a soft keyboard takes. Its height is recomputed from the
 * anchor's visible frame on creation and when shown at the bottom. Once listening is turned on, it
 * is also recomputed on every layout change.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;

@SuppressWarnings("deprecation")
public class KeyboardCoverPopup extends PopupWindow {
    private View anchorView;
    private Context context;

    public KeyboardCoverPopup(View anchor, Context context, KeyGroupAdapter adapter,
                              int buttonWidth) {
        super(context);
        anchorView = anchor;
        this.context = context;

        LayoutInflater inflater =
                (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        GridView gridView = (GridView) inflater.inflate(R.layout.keyboard_cover_grid, null);

        gridView.setAdapter(adapter);
        gridView.setColumnWidth(buttonWidth);

        setContentView(gridView);

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        resizeToKeyboard();
    }

    private void resizeToKeyboard() {
        Rect rect = new Rect();
        anchorView.getWindowVisibleDisplayFrame(rect);

        // Example: a 1920-pixel screen with a visible frame ending at 1100 gives 820.
        int height = getScreenHeight() - rect.bottom;

        // Gaps of 100 pixels or less leave the size unchanged, so a closed keyboard (gap near 0)
        // keeps the previous size.
        if (height > 100)
            setSize(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    @SuppressWarnings("deprecation")
    private int getScreenHeight() {
        // Older versions fall back to the height of the anchor's root view.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            return metrics.heightPixels;
        } else
            return anchorView.getRootView().getHeight();
    }

    public void listenLayoutChanges() {
        // Each call adds another listener, and each one reruns the resize on every layout pass.
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeToKeyboard();
            }
        });
    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public void showAtBottom() {
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        // Recomputes the height from the current visible frame right after the popup is placed.
        resizeToKeyboard();
    }
}
