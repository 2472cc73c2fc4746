/*
 * Shows a completion list in a PopupWindow placed just below the terminal cursor, or above the
 * cursor line when it would run too close to the bottom of the terminal view. The constructor
 * inflates the layout, tints it by the stored terminal style and hands the table view to the
 * CompletionTable. show() computes the cursor's horizontal pixel offset and the expected popup
 * height, then updatePosition() either shows the window or moves it. After the first show, a
 * global layout listener on the terminal view repositions the window on each layout pass while it
 * is visible. show() must run before updatePosition, since it supplies terminalView.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import com.valmenex.terminal.attr.TerminalSettings;
import com.valmenex.terminal.emulator2.TerminalEmulator;
import com.valmenex.terminal.util.DisplayUtils;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;

public class CompletionPopup {

    private PopupWindow popupWindow;
    private float density;
    private CompletionTable table;
    private TerminalView terminalView;
    private SharedPreferences preferences;
    private String terminalStyle;
    private Activity activity;
    /**
     * Estimated popup height in pixels, set by show() and used to decide whether the popup fits
     * below the cursor.
     */
    private int popupHeight;
    /**
     * Cursor column in pixels plus the terminal view's left padding, set by show().
     */
    private int xOffset;
    /**
     * Vertical position used at the last placement, so an unchanged y skips the update call.
     */
    private int lastY;

    public CompletionPopup(Activity activity, CompletionTable table) {
        this.preferences = AppServices.getInstance().getPreferences();
        this.activity = activity;

        this.table = table;
        terminalStyle = preferences.getString("terminal_style_setting",
                "Material Light");

        // Must come before attachTable below, because attachTable picks its colors from this
        // style.
        this.table.setTerminalStyle(terminalStyle);

        LinearLayout root = (LinearLayout) LayoutInflater.from(activity)
                .inflate(R.layout.completion_popup_layout, null);
        final LinearLayout view = ((LinearLayout) root.findViewById(R.id.completion_window_root));
        final LinearLayout viewContainer = new LinearLayout(this.activity);
        viewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (terminalStyle.equals("Material Light")) {
            view.setBackgroundResource(R.color.additional_keyboard_btn_pressed_color_light);
        } else {
            view.setBackgroundResource(R.color.additional_keyboard_background_color_dark);
        }

        // The width of 1 is replaced with WRAP_CONTENT on the next line.
        popupWindow = new PopupWindow(viewContainer, 1, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        loadDensity(activity);

        viewContainer.addView(root);
        this.table.attachTable(((TableLayout) view.findViewById(R.id.completion_table)));
    }

    private void loadDensity(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager m = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        m.getDefaultDisplay().getMetrics(displayMetrics);

        density = displayMetrics.density;
    }

    private void updatePosition() {
        Rect rect = new Rect();
        terminalView.getGlobalVisibleRect(rect);

        int top = rect.top + terminalView.getPaddingTop();
        int lineHeight = terminalView.getTerminalSession().getBuffer().getLineHeight();
        // Screen coordinates: with top 100, a cursor pixel y of 1400, line height 40, popupHeight
        // 300, rect.bottom 1800 and density 2, y is 1540. Because 1840 > 1724, the popup flips up
        // to 1200.
        int cursorY = top + terminalView.getTerminalSession().getBuffer().getCursorPixelY();
        // align to baseline
        int y = lineHeight + cursorY;

        // if popup tries to cross the view's bounds (keeping a 38dp margin at the bottom)
        if (popupHeight + y > rect.bottom - 38.0F * density) {
            // Align with upper edge of line
            y = cursorY - popupHeight;
        }

        // The x position is shifted left by the table layout margin dimension.
        int padding = (int) activity.getResources().getDimension(R.dimen.popup_table_layout_margin);
        if (popupWindow.isShowing()) {
            // Only a change in y triggers update(); the -1 width and height keep the current size.
            if (lastY != y) {
                popupWindow.update(xOffset - padding, y, -1, -1);
            }
        } else {
            popupWindow.showAtLocation(terminalView,
                    Gravity.NO_GRAVITY,
                    xOffset - padding,
                    y);
            // The first show focuses the table and registers the layout listener that keeps the
            // popup tracking the cursor.
            table.focus();
            addLayoutListener();
        }

        lastY = y;
    }

    private void addLayoutListener() {
        terminalView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Guards the listener, which stays registered on the view tree after the popup
                // closes.
                if(popupWindow == null) {
                    return;
                }

                if(popupWindow.isShowing()) {
                    updatePosition();
                }
            }
        });
    }

    /**
     * maxItems sets the reserved height. With 3 items, a 48px item height and density 2,
     * popupHeight is 3*48 + 3*2 = 150.
     */
    public void show(final int maxItems, TerminalView view) {
        TerminalEmulator emulator = view.getTerminalSession().getBuffer();
        TerminalSettings settings = emulator.getRenderSettings();

        xOffset = DisplayUtils.multiplyCells(emulator.getCursorPoint().x, settings.getCharWidth()) + view.getPaddingLeft();

        int elementHeight = (int) activity.getResources().getDimension(R.dimen.completion_list_item_height);
        popupHeight = (int) (maxItems * elementHeight + maxItems * density);
        this.terminalView = view;

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        updatePosition();
    }

    /**
     * Null-safe check, so callers can query it at any time.
     */
    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
