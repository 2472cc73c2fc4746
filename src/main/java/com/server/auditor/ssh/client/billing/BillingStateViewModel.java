package com.server.auditor.ssh.client.billing;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

/**
 * Shares between the screens of an activity whether a purchase has gone through.
 */
public class BillingStateViewModel extends ViewModel {

    /**
     * Null until a state is set; observers that join later get the last value set.
     */
    private final MutableLiveData<Boolean> billingState = new MutableLiveData<>();

    public MutableLiveData<Boolean> getBillingState() {
        return billingState;
    }
}
