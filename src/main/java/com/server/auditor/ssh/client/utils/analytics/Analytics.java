package com.server.auditor.ssh.client.utils.analytics;

/**
 * Short entry point for logging a single analytics event with one property.
 */
public final class Analytics {

    private static Analytics instance;

    private Analytics() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * The event always carries exactly one property.
     */
    public void trackEvent(String name, String propertyName, String propertyValue) {
        AnalyticsTracker.getInstance().logEventWithProperty(name, propertyName, propertyValue);
    }
}
