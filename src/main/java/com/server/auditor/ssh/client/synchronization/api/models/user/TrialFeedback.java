/*
 * Gson writes the enum constant by its name, so the lower-case constant names are the exact values
 * sent for "reason".
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Why the user did not subscribe after the trial.
 */
public class TrialFeedback {

    /**
     * Each constant's name doubles as its wire value, so renaming one changes what the server
     * receives.
     */
    public enum Reasons {
        expensive,
        payment_model,
        subscribe_later,
        not_enough,
        other
    }

    @Expose
    @SerializedName("reason")
    private Reasons mReason;

    @Expose
    @SerializedName("notify_me")
    private boolean mNotifyMe;

    @Expose
    @SerializedName("text")
    private String mText;

    public TrialFeedback(Reasons reason, boolean notifyMe, String text) {
        mReason = reason;
        mNotifyMe = notifyMe;
        mText = text;
    }
}
