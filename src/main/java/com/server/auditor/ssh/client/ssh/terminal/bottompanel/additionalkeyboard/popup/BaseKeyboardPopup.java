/*
 * Holds the shared setup and behaviour for the additional keyboard's key popups. The constructor
 * reads the terminal theme and display metrics. A subclass constructor then calls setupPopup to
 * build the window and grid, and populateKeys to fill it. show positions the window just above a
 * given key view. Key events reaching the content view are forwarded to an attached terminal view,
 * back also closes the popup, and closing it resets the key it was anchored to.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseKeyboardPopup {
    protected Context context;
    protected PopupWindow popupWindow;
    protected TerminalView terminalView;
    protected View contentView;
    protected KeyTextView anchorKey;
    protected String themeName;
    /**
     * Key labels filled by populateKeys and handed to the subclass grid adapter.
     */
    protected List<String> keys = new ArrayList<>();
    protected Point offset = new Point();
    protected GridView gridView;

    /**
     * Static, so every popup instance shares these, and each construction overwrites them with the
     * current display's values.
     */
    protected static float density;
    protected static int screenWidth;
    protected static int maxPopupHeight;

    public BaseKeyboardPopup(Context context) {
        this.context = context;
        loadTheme();
        readDisplayMetrics();
    }

    private void loadTheme() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        themeName = prefs.getString("terminal_style_setting", "Material Light");
    }

    private void readDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;

        final Rect r = new Rect();

        // The context must be an Activity; any other context fails this cast.
        final View view = ((Activity) context).getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(r);

        // Bottom of the visible window frame less one 38-unit key row; for a bottom of 1800 at
        // density 2 this is 1724 pixels.
        maxPopupHeight = (int) (r.bottom - 38 * density);
    }

    /**
     * Builds the window and its grid; subclasses call it before populateKeys, which needs
     * gridView.
     */
    protected void setupPopup(int popupWidth, int popupHeight, int contentViewId) {
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        popupWindow.setTouchable(true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        if (themeName.equals("Material Light")) {
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.keyboard_popup_panel_trans_background_light));
        } else {
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.keyboard_popup_panel_trans_background_dark));
        }

        contentView = LayoutInflater.from(context).inflate(contentViewId, null);
        popupWindow.setContentView(contentView);

        gridView = (GridView) contentView.findViewById(R.id.grid_view_keys);
        setDismissHandler();

        // Lets the content view take focus in touch mode so the key listener below receives
        // events.
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back closes the popup and, like every other key, still goes on to the
                    // terminal view below.
                    dismiss();
                }

                if (terminalView != null) {
                    terminalView.dispatchKeyEvent(keyEvent);
                }

                // Every key event is consumed here, whether or not a terminal view is attached.
                return true;
            }
        });
    }

    public void show(View view) {
        // Remembered so the dismiss handler can reset the key later; view must be a KeyTextView.
        anchorKey = (KeyTextView) view;
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        Rect anchorRect = new Rect(viewLocation[0], viewLocation[1],
                viewLocation[0] + view.getWidth(),
                viewLocation[1] + view.getHeight());
        offset.x = anchorRect.left;
        // The popup's bottom edge lines up with the key's top; a key at (100, 1500) with a
        // 228-pixel popup puts the window at (100, 1272).
        offset.y = anchorRect.top - popupWindow.getHeight();
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, offset.x, offset.y);
    }

    public void setTerminalView(TerminalView terminalView) {
        this.terminalView = terminalView;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        // The guard makes repeated calls harmless when the popup is already closed.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

    }

    private void setDismissHandler() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (anchorKey != null) {
                    // Resets the key that opened the popup whenever the popup closes.
                    anchorKey.setDefaultInitial();
                }
            }
        });
    }

    protected abstract void populateKeys();
}
