/*
 * Shows a horizontal button bar for the visible items of a copy/paste menu, placed just above the
 * terminal selection or below it when there is no room. Callers set the menu, listener, terminal
 * view, selection bounds and gap height, then call show; update moves a bar already on screen. The
 * button row is rebuilt from the menu on each show, and release drops the references to the menu,
 * listener and view.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valmenex.terminal.view.TerminalView;

/**
 * Floating bar over the terminal's text selection with the visible items of the copy/paste menu.
 */
public class SelectionPopup {

    private final Context context;
    private final Window window;
    /**
     * One popup and one layout are created in the constructor and reused for every show.
     */
    private PopupWindow popupWindow;
    private LinearLayout itemsLayout;
    private Menu menu;
    private MenuItem.OnMenuItemClickListener clickListener;
    private TerminalView terminalView;
    /**
     * Selection rectangle in the terminal view's own coordinates; the view's position in the
     * window is added later.
     */
    private Rect bounds = new Rect();
    /**
     * Gap in pixels between the selection and the bar, used both above and below.
     */
    private int height;

    public SelectionPopup(Context context, Window window) {
        this.context = context;
        this.window = window;
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        popupWindow = new PopupWindow(itemsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setClippingEnabled(true);
    }

    public SelectionPopup setClickListener(MenuItem.OnMenuItemClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void attachView(TerminalView view) {
        this.terminalView = view;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBounds(Rect bounds) {
        // A null rectangle becomes an empty one, so computeLocation never dereferences null.
        this.bounds = bounds != null ? bounds : new Rect();
    }

    private void populateItems() {
        // Clears the old buttons first, so menu changes between shows never duplicate items.
        itemsLayout.removeAllViews();
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Hidden items get no button, so the bar holds only the items currently visible.
            if (!item.isVisible()) {
                continue;
            }
            Button button = new Button(context, null, android.R.attr.buttonBarButtonStyle);
            button.setText(item.getTitle());
            // The listener is read at click time, so a listener set after show still works, and
            // after release clicks do nothing.
            button.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onMenuItemClick(item);
                }
            });
            itemsLayout.addView(button);
        }
    }

    private int[] computeLocation() {
        int[] origin = new int[2];
        if (terminalView != null) {
            terminalView.getLocationInWindow(origin);
        }
        // The bar has to be measured with no size limits to know its height before it is placed.
        itemsLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupHeight = itemsLayout.getMeasuredHeight();
        int x = origin[0] + bounds.left;
        // For example, with the view at y 100, the selection top at 150, a bar 48 high and a gap
        // of 20, y is 100 + 150 − 48 − 20 = 182.
        int y = origin[1] + bounds.top - popupHeight - height;
        if (y < origin[1]) {
            // no room above the selection: show the bar below it
            y = origin[1] + bounds.bottom + height;
        }
        // Clamping keeps the bar from being placed at a negative window coordinate.
        return new int[]{Math.max(0, x), Math.max(0, y)};
    }

    public void show() {
        View anchor = terminalView != null ? terminalView : window.getDecorView();
        // Without a window token the anchor is not attached, and showing the popup would fail, so
        // nothing is shown.
        if (anchor.getWindowToken() == null) {
            return;
        }
        populateItems();
        int[] location = computeLocation();
        if (popupWindow.isShowing()) {
            // A -1 width and height keep the current size while moving the bar.
            popupWindow.update(location[0], location[1], -1, -1);
        } else {
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
        }
    }

    /**
     * Only moves the bar and keeps the buttons; a menu change needs show.
     */
    public void update() {
        if (popupWindow.isShowing()) {
            int[] location = computeLocation();
            popupWindow.update(location[0], location[1], -1, -1);
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void release() {
        menu = null;
        clickListener = null;
        terminalView = null;
    }
}
