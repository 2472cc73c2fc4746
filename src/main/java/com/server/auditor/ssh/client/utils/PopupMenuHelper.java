/*
 * Shows a popup menu built from a menu resource and anchored to a view, with item clicks passed to
 * the given listener.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.View;

public class PopupMenuHelper {

    private Context context;

    public PopupMenuHelper(Context context) {
        this.context = context;
    }

    public void showPopupMenu(@MenuRes int menuRes, View anchorView, PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        // A fresh menu with TOP gravity is built on every call, and no reference to it is kept.
        PopupMenu popupMenu = new PopupMenu(context, anchorView, Gravity.TOP);
        popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
        popupMenu.show();
    }
}
