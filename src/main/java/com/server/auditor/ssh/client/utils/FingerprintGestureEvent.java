package com.server.auditor.ssh.client.utils;

// Posted on the event bus when the fingerprint sensor reports a swipe gesture.
public class FingerprintGestureEvent {

    // One of FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_*.
    public final int gesture;

    /**
     * The gesture is fixed at construction, so the event cannot change after posting.
     */
    public FingerprintGestureEvent(int gesture) {
        this.gesture = gesture;
    }
}
