/*
 * Hands the home screen widget's list a new WidgetListFactory, built on the application context,
 * each time the system asks for a view factory.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SaListRemoteViewsService extends RemoteViewsService {

    private WidgetListFactory factory;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        factory = new WidgetListFactory(getApplicationContext());
        return factory;
    }

}
