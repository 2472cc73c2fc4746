/*
 * Accessibility service that turns fingerprint-sensor gestures into app events. On Android O and
 * later it registers a gesture callback when connected. Each detected gesture is then posted to
 * the shared EventBus as a FingerprintGestureEvent, but only while the fingerprint setting is on
 * and the user is signed in. Below O nothing is registered, and accessibility events and
 * interrupts are ignored.
 */
package com.server.auditor.ssh.client.utils;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;

public class FingerprintGesturesService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // new Handler() binds to the looper of the thread running onServiceConnected, so
            // gesture callbacks are delivered on that thread.
            getFingerprintGestureController().registerFingerprintGestureCallback(new FingerprintGestureController.FingerprintGestureCallback() {
                @Override
                public void onGestureDetected(int gesture) {
                    super.onGestureDetected(gesture);
                    // The setting is read on every gesture and defaults to false, so turning it
                    // off stops events without reconnecting the service.
                    if (PreferenceManager
                            .getDefaultSharedPreferences(TermiusApplication.getAppContext())
                            .getBoolean(getString(R.string.settings_key_fingerprint_enable), false)) {
                        if (AppSettings.getInstance().isSignedIn()) {
                            EventBusProvider
                                    .getEventBus()
                                    .post(new FingerprintGestureEvent(gesture));
                        }
                    }
                }

                @Override
                public void onGestureDetectionAvailabilityChanged(boolean available) {
                    super.onGestureDetectionAvailabilityChanged(available);
                }
            }, new Handler());
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
