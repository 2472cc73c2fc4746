package com.server.auditor.ssh.client;

/**
 * Ids of the bindable properties, as the data binding compiler numbers them: 0 for all, then one
 * per {@code @Bindable} property name in alphabetical order.
 */
public class BR {
    public static final int _all = 0;
    public static final int boundAddress = 1;
    public static final int destHost = 2;
    public static final int destPort = 3;
    public static final int localPort = 4;
    public static final int ruleType = 5;
}
