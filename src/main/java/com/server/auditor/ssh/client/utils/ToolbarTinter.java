/*
 * Applies one colour to every icon a toolbar shows: the navigation and overflow drawables, each
 * menu item's icon, and the image buttons that are children of the toolbar or of its action menu
 * view. SRC_ATOP keeps each icon's own alpha, so its shape stays and only its colour changes. Each
 * drawable is mutated before it is filtered, so the tint does not spread to other views that share
 * the same drawable state.
 */
package com.server.auditor.ssh.client.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

/**
 * Colours the icons of a toolbar: navigation button, overflow button and menu items.
 */
public final class ToolbarTinter {

    private ToolbarTinter() {
    }

    public static void tintToolbarIcons(Toolbar toolbar, @ColorInt int color) {
        // A null toolbar is ignored, so callers need not check for one first.
        if (toolbar == null) {
            return;
        }
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            navigationIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        Menu menu = toolbar.getMenu();
        // Menu items without an icon are skipped.
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        // Child views are tinted as well as drawables, so the image buttons that show the icons
        // also take the colour. Only the buttons that exist when this method runs are reached.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                ((ImageButton) child).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else if (child instanceof ActionMenuView) {
                ActionMenuView menuView = (ActionMenuView) child;
                for (int j = 0; j < menuView.getChildCount(); j++) {
                    View item = menuView.getChildAt(j);
                    if (item instanceof ImageButton) {
                        ((ImageButton) item).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
    }
}
