/*
 * Supplies a drawable for a context; HostIconResolver implements it.
 */
package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface IconProvider {

    Drawable getDrawable(Context context);
}
