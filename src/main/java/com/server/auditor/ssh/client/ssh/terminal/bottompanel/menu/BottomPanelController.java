/*
 * Drives a floating selection popup over the terminal. It places the popup using the selection
 * handle bounds, shows either the copy or the paste menu group, and sends menu clicks to a
 * MenuActionListener. setMenu and setTerminalText must be called before setMode, showPopup or any
 * click, because those methods use the menu and terminalText fields without checks. viewMode
 * records whether copy, paste or default mode is active, and getViewMode reads it back. release
 * must be the last call, because it sets the popup field to null and every other popup method
 * relies on it.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.valmenex.terminal.selection.SelectionTouchHandler;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;

import org.apache.commons.lang3.Validate;

public class BottomPanelController implements MenuItem.OnMenuItemClickListener {
    public enum ClipboardMode {
        Copy, Paste
    }

    private SelectionPopup popup;
    private SelectionTouchHandler terminalText;
    private Menu menu;
    private MenuActionListener listener;
    /**
     * Chooses which handle bounds place the popup and which menu group is visible. It starts in
     * Copy.
     */
    private ClipboardMode mode = ClipboardMode.Copy;
    private TerminalView.ViewMode viewMode = TerminalView.ViewMode.DEFAULT_MODE;

    public BottomPanelController(Context context, Window window) {
        popup = new SelectionPopup(context, window).setClickListener(this);
    }

    private void showPopup() {
        // Passes true only in Copy mode, so Paste mode asks terminalText for handle bounds with
        // false.
        Rect bounds = terminalText.getHandleBounds(mode == ClipboardMode.Copy);
        popup.setHeight(terminalText.getHandleHeight());
        popup.setBounds(bounds);
        popup.show();
    }

    public TerminalView.ViewMode getViewMode() {
        return viewMode;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
        popup.setMenu(menu);
    }

    public void setTerminalText(SelectionTouchHandler terminalText) {
        this.terminalText = terminalText;
    }

    public void attachView(TerminalView view) {
        popup.attachView(view);
    }

    /**
     * Makes exactly one of the two menu groups visible. For example, Paste hides copy_menu and
     * shows paste_menu. setMenu must have been called first.
     */
    public void setMode(ClipboardMode mode) {
        this.mode = mode;
        menu.setGroupVisible(R.id.copy_menu, mode == ClipboardMode.Copy);
        menu.setGroupVisible(R.id.paste_menu, mode == ClipboardMode.Paste);
    }

    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    public SelectionTouchHandler getTerminalText() {
        return terminalText;
    }

    /**
     * The popup is shown before viewMode changes, and it is placed using whatever ClipboardMode
     * was last set.
     */
    public void enterCopyMode() {
        showPopup();
        viewMode = TerminalView.ViewMode.COPY_MODE;
    }

    public void enterPasteMode() {
        showPopup();
        viewMode = TerminalView.ViewMode.PASTE_MODE;
    }

    public void updatePopup() {
        popup.update();
    }

    /**
     * Hides the popup and returns viewMode to default. The ClipboardMode and the visible menu
     * group stay as they are.
     */
    public void resetMode() {
        popup.dismiss();
        viewMode = TerminalView.ViewMode.DEFAULT_MODE;
    }

    public void release() {
        popup.dismiss();
        popup.release();
        popup = null;
    }

    public boolean isPopupShowing() {
        return popup.isShowing();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Commons Validate throws NullPointerException here if setListener was never called.
        Validate.notNull(listener);
        StringBuilder sb = new StringBuilder();
        // start stays 0 for paste and select_all, because neither branch reads it.
        int start = 0;
        switch (item.getItemId()) {
            case R.id.copy:
                // copySelectedText fills sb with the selection and returns an int, which is passed
                // on unchanged as start.
                start = terminalText.copySelectedText(sb);
                listener.onCopy(start, sb);
                break;
            case R.id.paste:
                listener.onPaste();
                break;
            case R.id.google:
                start = terminalText.copySelectedText(sb);
                listener.onGoogleSearch(start, sb.toString());
                break;
            case R.id.serverfault:
                start = terminalText.copySelectedText(sb);
                listener.onServerFaultSearch(start, sb.toString());
                break;
            case R.id.select_all:
                // select_all copies no text here. It only scrolls the terminal to the cursor.
                terminalText.scrollToCursor();
                break;
        }
        // Returning false reports the click as not consumed by this handler.
        return false;
    }
}
