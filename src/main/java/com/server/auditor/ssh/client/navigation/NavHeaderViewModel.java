package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.server.auditor.ssh.client.billing.BillingManager;

/**
 * State shared by the navigation drawer header and the purchase screens of one activity:
 * the billing manager, once the activity has connected it.
 */
public class NavHeaderViewModel extends ViewModel {

    private final MutableLiveData<BillingManager> billingManager = new MutableLiveData<>();

    public LiveData<BillingManager> getBillingManager() {
        return billingManager;
    }

    public LiveData<BillingManager> getBillingManagerData() {
        return billingManager;
    }

    public void setBillingManager(BillingManager manager) {
        billingManager.setValue(manager);
    }
}
