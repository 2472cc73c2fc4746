/*
 * Captures the default display's metrics once, in the constructor, so later rotation or size
 * changes are not reflected; only scaledDensity has a getter.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenMetrics {

    private float density;
    private float scaledDensity;
    private int widthPixels;
    private int heightPixels;

    public float getScaledDensity() {
        return scaledDensity;
    }

    public ScreenMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
        scaledDensity = displayMetrics.scaledDensity;
        widthPixels = displayMetrics.widthPixels;
        heightPixels = displayMetrics.heightPixels;
    }
}
