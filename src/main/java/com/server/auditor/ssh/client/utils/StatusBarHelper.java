/*
 * Colors the action bar and status bar for a named style and keeps a one-step history so
 * resetStatusBar can return to the style shown before. The history lives in static fields shared
 * by every activity. Most styles push the current style into previousStyle before switching.
 * Default and DefaultDark instead set both fields to themselves, and Promo and DarkPromo record
 * SemiTransparent as current. Colors are resource ids, resolved when they are applied.
 */
package com.server.auditor.ssh.client.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;

public final class StatusBarHelper {

    public enum StatusBarStyle {
        Default, Search, Selection, Terminal, Blackout, DefaultDark, SemiTransparent, Promo, DarkPromo
    }

    /**
     * previousStyle is what resetStatusBar restores; currentStyle is what the next style change
     * records as previous.
     */
    private static StatusBarStyle previousStyle = StatusBarStyle.Default;
    private static StatusBarStyle currentStyle = StatusBarStyle.Default;

    public static void resetStatusBar(@NonNull Activity activity) {
        // Applying previousStyle runs the switch, which rewrites both fields, and previousStyle is
        // then forced to Default. After Search then Selection, a reset shows Search with previous
        // Default, and a second reset shows Default.
        setStatusBarStyle(activity, previousStyle);
        previousStyle = StatusBarStyle.Default;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static void setStatusBarColor(Activity activity, int color) {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;

        // Below Lollipop the call does nothing; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets the
        // window paint the status bar color.
        if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, color));
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    private static void applyActionBarColors(Activity activity, int actionBarColor, int statusBarColor) {
        // A null activity returns without changing anything.
        if (activity == null) {
            return;
        }

        Resources resources = activity.getResources();

        // Only SshBaseFragmentActivity instances get an action bar color; other activities change
        // only the status bar.
        if (activity instanceof SshBaseFragmentActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                int actionBarColorResId = actionBarColor;
                actionBar.setBackgroundDrawable(new ColorDrawable(resources.getColor(actionBarColorResId)));
            }
        }

        setStatusBarColor(activity, statusBarColor);
    }

    public static void setStatusBarStyle(@NonNull Activity activity, StatusBarStyle style) {
        // A null style throws NullPointerException at this switch.
        switch (style) {
            // default catches Default and also Blackout, which has no case of its own, and sets
            // both fields to Default, which clears the history.
            default:
                previousStyle = StatusBarStyle.Default;
                currentStyle = StatusBarStyle.Default;
                applyActionBarColors(activity, R.color.primary, R.color.primary_b24);
                break;
            case Search:
                previousStyle = currentStyle;
                currentStyle = StatusBarStyle.Search;
                applyActionBarColors(activity, R.color.white, R.color.accent);
                break;
            case Selection:
                previousStyle = currentStyle;
                currentStyle = StatusBarStyle.Selection;
                applyActionBarColors(activity, R.color.alt_accent, R.color.alt_accent_dark);
                break;
            case Terminal:
                previousStyle = currentStyle;
                currentStyle = StatusBarStyle.Terminal;
                applyActionBarColors(activity, R.color.primary, android.R.color.black);
                break;
            case DefaultDark:
                // Like Default, DefaultDark sets both fields to itself, so a later reset returns
                // to DefaultDark.
                previousStyle = StatusBarStyle.DefaultDark;
                currentStyle = StatusBarStyle.DefaultDark;
                applyActionBarColors(activity,
                        R.color.primary_b24,
                        R.color.primary_b16);
                break;
            case SemiTransparent:
                previousStyle = currentStyle;
                currentStyle = StatusBarStyle.SemiTransparent;
                applyActionBarColors(activity, R.color.primary, android.R.color.transparent);
                break;
            case Promo:
                previousStyle = currentStyle;
                // Promo records SemiTransparent as current, so a style set after it stores
                // SemiTransparent as previous, and a reset then goes there.
                currentStyle = StatusBarStyle.SemiTransparent;
                applyActionBarColors(activity, R.color.promo_gradient_start,
                        R.color.promo_gradient_end);
                break;
            case DarkPromo:
                previousStyle = currentStyle;
                currentStyle = StatusBarStyle.SemiTransparent;
                applyActionBarColors(activity, R.color.dark_promo_gradient_start,
                        R.color.dark_promo_gradient_end);
                break;
        }
    }

}
