/*
 * Full-screen dialog for composing a shortcut group of four keys, either new or edited from an
 * existing KeyGroup. Keys picked in the ShortcutsAdapter grid are appended to selectedKeys and
 * shown in the four key slots, and backspace removes the last one, so slot i shows
 * selectedKeys.get(i). Saving writes one row through the shortcuts database adapter. It then posts
 * true to the CreateShortcutsViewModel fetched for the activity, for observers of its save result.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.fragments.GridColumnsController;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewStyler;

import java.util.ArrayList;
import java.util.List;

public class CreateShortcutsDialog extends DialogFragment {
    protected TextView titleView;
    private RecyclerView keysGrid;
    private KeyTextView[] keyViews;
    private View saveButton;
    private GridColumnsController keyLayouter;
    private CreateShortcutsViewModel viewModel;
    /**
     * Keys chosen so far, in slot order; the grid click handler keeps it at four or fewer entries
     * with no duplicates.
     */
    private List<String> selectedKeys = new ArrayList<>(4);
    private KeyGroup keyGroup;
    private ShortcutsTrainDBAdapter dbAdapter = AdapterRegistry.getInstance().getShortcutsTrainDbAdapter();

    public static CreateShortcutsDialog newInstance(KeyGroup keyGroup, Fragment targetFragment, int requestCode) {
        CreateShortcutsDialog instance = new CreateShortcutsDialog();
        instance.keyGroup = keyGroup;
        // Keys are copied only from a group holding exactly four; any other group opens with empty
        // slots but is still the group updated on save.
        if (keyGroup != null && keyGroup.getKeys().length == 4) {
            for (int i = 0; i < keyGroup.getKeys().length; i++) {
                instance.selectedKeys.add(i, keyGroup.getKeys()[i]);
            }
        }
        return instance;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.create_shortcuts_dialog_fullscreen, container, false);
        // On phones the root pads itself for system bars; on tablets it does not.
        root.setFitsSystemWindows(!getResources().getBoolean(R.bool.isTablet));
        // Fetched from the activity so whoever opened the dialog can observe the same save result.
        viewModel = ViewModelProviders.of(getActivity()).get(CreateShortcutsViewModel.class);

        titleView = root.findViewById(R.id.shortcuts_dialog_title);

        setupKeyGrid(root);
        keyViews = new KeyTextView[4];
        keyViews[0] = root.findViewById(R.id.key_edit1);
        keyViews[1] = root.findViewById(R.id.key_edit2);
        keyViews[2] = root.findViewById(R.id.key_edit3);
        keyViews[3] = root.findViewById(R.id.key_edit4);
        for (KeyTextView kv : keyViews) {
            kv.setState(KeyTextView.AutocompleteState.Initial);
        }

        // Only the edit case retitles the dialog and pre-binds the copied keys; a null key group
        // keeps the layout's default title.
        if (keyGroup != null) {
            titleView.setText(R.string.shortcuts_edit_group_title);
            for (int i = 0; i < selectedKeys.size(); i++) {
                String key = selectedKeys.get(i);
                if (!TextUtils.isEmpty(key)) {
                    KeyTextViewStyler.applyStyle("Non Terminal Light", keyViews[i]);
                    KeyTextViewStyler.bindKey("Non Terminal Light", keyViews[i], key, 0);
                }
            }
        }

        TextView backspaceView = root.findViewById(R.id.key_backspace);
        KeyTextViewStyler.applyStyle("Non Terminal Light", backspaceView);
        KeyTextViewStyler.setKeyIcon(backspaceView, R.drawable.ic_backspace_black);
        backspaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the last filled slot before shrinking the list: with three keys, slot
                // index 2 is reset to an empty label and the list drops to two.
                if (selectedKeys.size() > 0) {
                    KeyTextViewStyler.applyStyle("Non Terminal Light", keyViews[selectedKeys.size() - 1]);
                    KeyTextViewStyler.bindKey("Non Terminal Light", keyViews[selectedKeys.size() - 1], "", selectedKeys.size());
                    selectedKeys.remove(selectedKeys.size() - 1);
                    updateSaveButton();
                }
            }
        });

        View cancel = root.findViewById(R.id.cancel);
        saveButton = root.findViewById(R.id.save);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });
        }
        // The save button stays clickable while dimmed; saveShortcut repeats the four-key check,
        // and a toast reports the failure.
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (saveShortcut()) {
                        closeDialog();
                    } else {
                        Toast.makeText(getContext(), R.string.shortcuts_edit_empty_error_toast, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        updateSaveButton();

        keyLayouter = new GridColumnsController();
        // Lays the key grid out in columns sized by key_column_width; the controller is released
        // again in onDestroyView.
        keyLayouter.attach(getActivity(), keysGrid,
                getActivity().getResources().getDimensionPixelSize(R.dimen.key_column_width));

        return root;
    }

    private void setupKeyGrid(View view) {
        keysGrid = view.findViewById(R.id.grid_view_keys);

        ShortcutsAdapter adapter = new ShortcutsAdapter(getActivity(), new ShortcutsAdapter.OnKeyClickListener() {
            @Override
            public void onClick(String key) {
                // A key already in the group is refused with a toast instead of being added twice;
                // once all four slots are full, a further key is silently ignored.
                if (!selectedKeys.contains(key)) {
                    if (selectedKeys.size() < 4) {
                        selectedKeys.add(key);
                        KeyTextViewStyler.applyStyle("Non Terminal Light", keyViews[selectedKeys.size() - 1]);
                        KeyTextViewStyler.bindKey("Non Terminal Light", keyViews[selectedKeys.size() - 1], key, selectedKeys.size());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.shortcut_already_in_group, Toast.LENGTH_SHORT).show();
                }
                updateSaveButton();
            }
        });
        keysGrid.setAdapter(adapter);
    }

    private boolean saveShortcut() {
        if (!hasAllKeys()) {
            return false;
        }
        // An existing row, recognised by a positive local id, is updated in place; otherwise,
        // including a null group, a new row is inserted.
        if (keyGroup != null && keyGroup.getLocalId() > 0) {
            // hasAllKeys guaranteed four entries, so this and the insert branch's toArray both
            // yield four-element arrays.
            keyGroup.setKeys(selectedKeys.toArray(new String[0]));
            ShortcutsTrainDBModel train = new ShortcutsTrainDBModel(keyGroup);
            dbAdapter.editByLocalId(keyGroup.getLocalId(), train.toContentValues());
        } else {
            // New groups get an order one hundred below the current minimum, e.g. a minimum of 0
            // gives -100, so the new order is lower than every stored one.
            double order = dbAdapter.getMinOrder() - 100;
            ShortcutsTrainDBModel train = new ShortcutsTrainDBModel(selectedKeys.toArray(new String[4]), order);
            dbAdapter.add(train);
        }
        // Set only after a successful write; observers of the shared view model react to this
        // value.
        viewModel.getSaveResult().setValue(true);
        return true;
    }

    /**
     * Requires exactly four entries, none null or empty.
     */
    private boolean hasAllKeys() {
        if (selectedKeys.size() != 4) {
            return false;
        }
        for (String key : selectedKeys) {
            if (TextUtils.isEmpty(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only dims the button to half opacity while the group is incomplete; it does not disable it.
     */
    private void updateSaveButton() {
        if (hasAllKeys()) {
            saveButton.setAlpha(1);
        } else {
            saveButton.setAlpha(.5f);
        }
    }

    private void closeDialog() {
        // Tablets dismiss the dialog; phones pop the fragment manager's back stack instead.
        if (getResources().getBoolean(R.bool.isTablet)) {
            dismiss();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the grid column controller attached in onCreateView before the view goes away.
        keyLayouter.release();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Stretches the dialog window to full size with a transparent background, then
                // pads its decor view by the dimension resources, with a separate top offset.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int paddings = (int) getResources().getDimension(R.dimen.create_shortcut_dialog_paddings);
                int topOffset = (int) getResources().getDimension(R.dimen.create_shortcut_dialog_padding_top);
                getDialog().getWindow().getDecorView().setPadding(paddings, topOffset, paddings, paddings);
            }
        }
    }
}
