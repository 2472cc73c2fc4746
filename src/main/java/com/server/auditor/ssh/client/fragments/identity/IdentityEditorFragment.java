/*
 * Edits a new or existing SSH identity: title, username, password and an optional SSH key. save
 * validates the fields and builds a database model. It stores the model at once, or first asks the
 * user to confirm when the same identity already exists among non-deleted items. Storing sends a
 * put for an existing identity or a post for a new one, closes the editor and starts a full sync.
 * setEditedIdentity must be called before the view is created for the fields to be filled from
 * that identity. The password starts masked, and unmasking it goes through the app's PIN or
 * pattern check when the app is locked.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.changepassword.LockStateUtils;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.editor.EditorMenuFragment;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.dialogs.RepeatDialog;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public class IdentityEditorFragment extends EditorMenuFragment
        implements TitledFragment {
    private EditText titleEditText;
    private IdentityEditorLayout editorLayout;
    private ToggleButton passLockButton;
    private MaterialEditText passwordEditText;
    private Identity identity = new Identity();
    /**
     * Stays -1 for a new identity. Any positive value marks an edit, which selects put over post,
     * selects the edit title, and copies server fields from the stored record.
     */
    private long identityLocalId = -1;

    // Revealing the password requires confirming the app lock first when one is set.
    private View.OnClickListener passLockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (passLockButton.isChecked()) {
                if (LockStateUtils.isAppLocked(getActivity())) {
                    Intent intent = new Intent(getActivity(), PinScreenActivity.class);
                    intent.setAction("pin_screen_action_confirm");
                    // When a pattern lock is enabled, it replaces the PIN screen.
                    if (LockStateUtils.isLockPatternEnabled(getActivity())) {
                        intent = new Intent(getActivity(), LockPatternActivity.class);
                        intent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
                    }
                    ((ToggleButton) v).setChecked(false);
                    startActivityForResult(intent, 100);
                } else {
                    passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
                    // Removing the transformation method shows the password as plain text.
                    passwordEditText.setTransformationMethod(null);
                }
            } else {
                passLockButton.setBackgroundResource(R.drawable.btn_pass_lock);
                passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
            }
        }
    };

    @NonNull
    private DialogInterface.OnClickListener createOverwriteListener(final IdentityDBModel m) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveIdentity(m);
            }
        };
    }

    /**
     * Returns true and shows the repeat dialog when the adapter finds a matching non-deleted
     * identity; the save then waits for the dialog's OK, which calls saveIdentity through onOk.
     */
    private boolean warnIfDuplicate(final IdentityDBModel m, DialogInterface.OnClickListener onOk) {
        boolean isRepeat = AdapterRegistry.getInstance().getIdentityDbAdapter().
                checkOnRepeatInNotDeletedItems(m);
        if (isRepeat)
            RepeatDialog.show3(getActivity(), onOk);
        return isRepeat;
    }

    private void saveIdentity(IdentityDBModel m) {
        if (identityLocalId > 0) {
            AdapterRegistry.getInstance().getIdentityApiAdapter().putItem(m);
        } else {
            AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(m);
            // The analytics property is the size of the local list, read right after the post.
            AnalyticsTracker.getInstance().setIntProperty("Identities",
                    AdapterRegistry.getInstance().getIdentityDbAdapter().getItemsForBaseAdapter().size());
        }
        getFragmentManager().popBackStack();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    public void setEditedIdentity(long localId, Identity key) {
        identityLocalId = localId;
        identity = key;
    }

    /**
     * Needs the view to exist, since titleEditText is only assigned in onCreateView.
     */
    public void setTitle(String title) {
        identity.setTitle(title);
        titleEditText.setText(title);
    }

    @Override
    public boolean isEmpty() {
        // Reports empty whenever the layout's field validation fails.
        return !editorLayout.validateFields();
    }

    @Override
    public void addChangeListeners() {
        editorLayout.getUsernameEditText().addTextChangedListener(
                new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Username edits rebuild the options menu so its state follows the field.
                        getActivity().invalidateOptionsMenu();
                    }
                });
    }

    @Override
    public int getTitleResId() {
        return identityLocalId > 0 ? R.string.edit_ssh_identity : R.string.create_new_identity;
    }

    @Override
    protected void save() {
        if (!editorLayout.validateWithMessages()) {
            return;
        }
        IdentityDBModel m = buildIdentityModel();
        boolean isRepeat = warnIfDuplicate(m, createOverwriteListener(m));
        if (!isRepeat) {
            saveIdentity(m);
        }
        // The event is posted even while the duplicate dialog is still waiting for the user, and
        // carries the model built above.
        EventBusProvider.getEventBus().post(new IdentitySavedEvent(m.convertToIdentity()));
    }

    public String getTitleText() {
        return titleEditText.getText().toString();
    }

    public IdentityDBModel buildIdentityModel() {
        IdentityDBModel m = new IdentityDBModel(editorLayout.getUsername(), editorLayout.getPassword(),
                getTitleText(), false);
        // A key id is set only when an SSH key is chosen; otherwise the model keeps whatever
        // default its constructor gives.
        if (editorLayout.getIdentity().getSshKey() != null) {
            m.setSshKeyId(editorLayout.getIdentity().getSshKey().getIdInDatabase());
        }
        // For an edit, the server id, update time and local id come from the stored record, so the
        // put refers to the same identity.
        if (identityLocalId > 0) {
            IdentityDBModel existinIdentity = AdapterRegistry.getInstance().
                    getIdentityDbAdapter().getItemByLocalId(identityLocalId);
            m.setIdOnServer(existinIdentity.getIdOnServer());
            m.setUpdatedAtTime(existinIdentity.getUpdatedAtTime());
            m.setIdInDatabase(identityLocalId);
        }
        // Building the model also hides the soft keyboard from the title field's window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEditText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        m.setVisible(true);
        return m;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the lock confirmation started by the password toggle; any other
        // result leaves the password masked.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            passLockButton.setChecked(true);
            passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
            passwordEditText.setTransformationMethod(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view returned by the base class is not used; this fragment inflates and returns its
        // own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.create_identity, container, false);
        titleEditText = (EditText) root.findViewById(R.id.title_edit_text);
        editorLayout = (IdentityEditorLayout) root.findViewById(R.id.identity_editor_layout);
        editorLayout.setFragmentAndGroup(getFragmentManager(), null);
        editorLayout.setFieldsSaveEnabled(true);
        passLockButton = (ToggleButton) editorLayout.findViewById(R.id.pass_lock_button);
        passLockButton.setOnClickListener(passLockClickListener);
        passwordEditText = (MaterialEditText) editorLayout.findViewById(R.id.password_edit_text);

        // identity starts as a blank Identity, so this fills the fields for both new and edited
        // identities unless null was passed to setEditedIdentity.
        if (identity != null) {
            setTitle(identity.getTitle());
            editorLayout.setIdentity(identity);
        }
        return setWhiteBackground(root);
    }
}
