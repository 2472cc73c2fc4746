/*
 * Turns a dotted path into a drawable resource id by looking up its last segment, lower-cased,
 * among the app's drawables. Null input or any exception yields 0.
 */
package com.server.auditor.ssh.client.searchview;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;

import java.util.Locale;

public class DrawableIdResolver {

    public static int getDrawableId(Context context, String path) {
        if (path == null || context == null) {
            return 0;
        }
        try {
            return DrawableIdResolver.getDrawableIdByPath(context, path);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return 0;
    }

    private static int getDrawableIdByPath(Context context, String path) {
        // The -1 limit keeps trailing empty segments, so "icons.Server" gives "Server", but
        // "icons." gives "", which matches nothing and resolves to the blank drawable.
        String[] arr = path.split("\\.", -1);
        if (arr.length > 0) {
            return DrawableIdResolver.findDrawableByName(context, arr[arr.length - 1]);
        }
        return 0;
    }

    private static int findDrawableByName(Context context, String drawableName) {
        int id = context.getResources().getIdentifier(drawableName.toLowerCase(Locale.US), "drawable", context.getPackageName());
        // Identifiers below the app resource range (including "not found") fall back to the blank drawable
        return id < 0x7F000000 ? R.drawable.blank : id;
    }
}
