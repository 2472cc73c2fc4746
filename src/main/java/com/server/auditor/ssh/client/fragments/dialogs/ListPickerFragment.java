/*
 * Subclasses supply the items, their labels and the title. Callers call showDialog to set the
 * current item and listener, then call show. The items are copied once each time the dialog is
 * created, so a tapped index maps into the same list the labels came from. The current item is
 * matched with equals; if it is not in the list, indexOf gives -1 and no row is checked.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists items with the current one checked; tapping an item reports it and closes.
 */
public abstract class ListPickerFragment<T> extends DialogFragment {

    public interface PickListener<T> {
        void onItemPicked(T item);
    }

    private PickListener<T> pickListener;
    private T currentItem;

    protected abstract List<T> getItems();

    protected abstract CharSequence getLabel(T item);

    protected abstract CharSequence getTitle();

    /**
     * Only stores the item and listener; the dialog appears when show(FragmentManager) is called.
     */
    public void showDialog(T currentItem, PickListener<T> listener) {
        this.currentItem = currentItem;
        this.pickListener = listener;
    }

    public void show(FragmentManager fragmentManager) {
        // Uses the subclass's simple name as the tag, for example "CharsetFragment".
        show(fragmentManager, getClass().getSimpleName());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<T> items = new ArrayList<>(getItems());
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = getLabel(items.get(i));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setSingleChoiceItems(labels, items.indexOf(currentItem), (dialog, which) -> {
                    if (pickListener != null) {
                        pickListener.onItemPicked(items.get(which));
                    }
                    // Dismisses whether or not a listener was set.
                    dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
