/*
 * Holds a live boolean that CreateShortcutsDialog sets to true after it writes a shortcut group,
 * for observers sharing the view model.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class CreateShortcutsViewModel extends ViewModel {
    private MutableLiveData<Boolean> saveResult = new MutableLiveData<>();

    public MutableLiveData<Boolean> getSaveResult() {
        return saveResult;
    }
}
