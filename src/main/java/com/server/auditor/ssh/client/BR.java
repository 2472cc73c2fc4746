package com.server.auditor.ssh.client;

/**
 * Ids of the bindable properties and layout variables, as the data binding compiler numbered them for the app:
 * the numbers the generated bindings in {@code bindings} compare against and pass on.
 */
public class BR {
    /**
     * 0 is the id the data binding library uses for a change of every property at once.
     */
    public static final int _all = 0;
    public static final int useMosh = 1;
    public static final int title = 2;
    public static final int boundAddress = 3;
    public static final int connection = 4;
    public static final int time = 5;
    public static final int description = 6;
    public static final int errorMessage = 7;
    public static final int handler = 8;
    public static final int destHost = 9;
    /**
     * No id 10 is assigned; any renumbering must be copied into the name table of
     * DataBinderMapper.
     */
    public static final int message = 11;
    public static final int localPort = 12;
    public static final int properties = 13;
    public static final int remoteProperties = 14;
    public static final int label = 15;
    public static final int relativeDate = 16;
    public static final int destPort = 17;
    public static final int viewModel = 18;
    public static final int rule = 19;
    public static final int adapter = 20;
    public static final int status = 21;
    public static final int item = 22;
    public static final int ruleType = 23;
}
