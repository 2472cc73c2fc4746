/*
 * Collects SSH credentials either typed directly (username, password and an optional key) or taken
 * from a saved identity picked from a list, and reports the combined Identity to an
 * OnIdentityChangedListener. The identity field is the shared state. Typed fields and the key view
 * feed into it through refreshIdentity, while setIdentity, the pickers and setMergeIdentity push
 * values into the views. An Identity whose isVisible is true counts as a picked identity: it hides
 * the password and key fields and shows its title. A non-visible one backs the typed fields.
 * Values inherited through setMergeIdentity are shown as hints rather than text.
 * setFragmentAndGroup must be called before any picker or the key detach button is used.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.StyleableAttrs;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.dialogs.ListPickerFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentitySelectionFragment;
import com.server.auditor.ssh.client.fragments.identity.SelectKeyFragment;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.SshUriUtils;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

/**
 * Editor for a username, password, SSH key and an attached identity.
 * Styled attribute 0 shows the key section, styled attribute 1 shows the identity section.
 */
public class IdentityEditorLayout extends LinearLayout {

    private LinearLayout rootLayout;

    private ConstraintLayout usernameLayout;
    private MaterialEditText usernameEditText;

    private View identityLabel;
    private View identityDivider;
    private TextView identityTextView;

    private RelativeLayout identityFlipLayout;
    private ImageButton attachIdentityButton;
    private ImageButton detachIdentityButton;

    private LinearLayout passwordAndKeyLayout;
    private MaterialEditText passwordEditText;

    private ConstraintLayout keyLayout;
    private TextView keyTextView;

    private RelativeLayout keyFlipLayout;
    private ImageView attachKeyButton;
    private ImageView detachKeyButton;

    /**
     * Both flags are read from the styled attributes and stay false in the single-argument
     * constructor.
     */
    private boolean keyLayoutEnabled;
    private boolean identityLayoutEnabled;

    /**
     * Null until credentials are typed or an identity is set; a key set on its own creates an
     * empty Identity to hold it.
     */
    private Identity identity;
    private final Context context;

    private EditTextValidator validator;

    /**
     * Kept in a field so setIdentity(Identity) can detach it while filling the fields.
     */
    private TextWatcher textWatcher;
    @Nullable
    private OnIdentityChangedListener identityChangedListener;
    private FragmentManager fragmentManager;

    private GroupDBModel group;
    private ConnectionRemoteProperties defaultProperties = new SshProperties(null, null,
            null, null, new Identity(), null, null);

    public IdentityEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attributes missing from the XML default to false, hiding the matching section.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.IdentityEditorLayout);
        keyLayoutEnabled = styledAttributes.getBoolean(0, false);
        identityLayoutEnabled = styledAttributes.getBoolean(1, false);
        styledAttributes.recycle();
        initViews();
    }

    public IdentityEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.IdentityEditorLayout,
                defStyleAttr, 0);
        keyLayoutEnabled = styledAttributes.getBoolean(0, false);
        identityLayoutEnabled = styledAttributes.getBoolean(1, false);
        styledAttributes.recycle();
        initViews();
    }

    /**
     * Without attributes both sections stay hidden.
     */
    public IdentityEditorLayout(@NonNull Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.identity_editor_item_layout,
                this);

        usernameLayout = rootLayout.findViewById(R.id.username_layout);
        usernameEditText = rootLayout.findViewById(R.id.username_edit_text);

        identityLabel = rootLayout.findViewById(R.id.identity_label);
        identityDivider = rootLayout.findViewById(R.id.identity_divider);
        identityTextView = rootLayout.findViewById(R.id.identity_text_view);

        identityFlipLayout = rootLayout.findViewById(R.id.flip_animation_identity_layout);
        attachIdentityButton = rootLayout.findViewById(R.id.attach_identity_button);
        detachIdentityButton = rootLayout.findViewById(R.id.detach_identity_button);

        passwordAndKeyLayout = rootLayout.findViewById(R.id.password_and_key_layout);

        passwordEditText = rootLayout.findViewById(R.id.password_edit_text);

        // Every edit of the username or password calls getIdentity, which refreshes identity from
        // the fields. One keystroke in empty fields can therefore create a new Identity before the
        // listener sees it.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (identityChangedListener != null) {
                    identityChangedListener.onIdentityChanged(getIdentity());
                }
            }
        };

        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        keyLayout = rootLayout.findViewById(R.id.key_layout);
        keyTextView = rootLayout.findViewById(R.id.key_text_view);

        keyFlipLayout = rootLayout.findViewById(R.id.flip_animation_key_layout);
        attachKeyButton = rootLayout.findViewById(R.id.attach_key_button);
        detachKeyButton = rootLayout.findViewById(R.id.detach_key_button);

        // Only visibility depends on the flags; all views are still looked up and wired.
        identityFlipLayout.setVisibility(identityLayoutEnabled ? VISIBLE : GONE);

        keyLayout.setVisibility(keyLayoutEnabled ? VISIBLE : GONE);

        ButtonClickListener buttonClickListener = new ButtonClickListener();

        attachIdentityButton.setOnClickListener(buttonClickListener);
        detachIdentityButton.setOnClickListener(buttonClickListener);

        // A tap on the key row opens the picker only while no key is set; replacing a set key goes
        // through the attach button.
        keyLayout.setOnClickListener(buttonClickListener);
        attachKeyButton.setOnClickListener(buttonClickListener);
        detachKeyButton.setOnClickListener(buttonClickListener);

        // Only the username field is validated.
        validator = new EditTextValidator(usernameEditText);

    }

    /**
     * Routes every click by view id. Detaching a key does not simply clear it: it falls back to
     * the group's SSH config key as a hint when one exists.
     */
    private class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.key_layout:
                    if (getSshKey() == null) {
                        openKeyPicker();
                    }
                    break;
                case R.id.attach_identity_button:
                    openIdentityPicker();
                    break;
                case R.id.detach_identity_button:
                    setIdentity(null, false, true);
                    break;
                case R.id.attach_key_button:
                    openKeyPicker();
                    break;
                case R.id.detach_key_button:
                    loadKeyFromSshConfig();
                    break;
            }
        }
    }

    private void showPasswordAndKeyLayout() {
        passwordAndKeyLayout.setVisibility(VISIBLE);
    }

    private void hidePasswordAndKeyLayout() {
        passwordAndKeyLayout.setVisibility(GONE);
    }

    private SshKeyDBModel getSshKey() {
        return identity != null ? identity.getSshKey() : null;
    }

    private boolean hasIdentity() {
        return identity != null;
    }

    /**
     * The key counts only when the key section is enabled. With that section hidden, a stored key
     * alone with an empty username and password gives false.
     */
    private boolean hasAnyCredentials() {
        return keyLayoutEnabled
                ? !(TextUtils.isEmpty(getUsername())
                && TextUtils.isEmpty(getPassword())
                && getSshKey() == null)
                : !(TextUtils.isEmpty(getUsername()) && TextUtils.isEmpty(getPassword()));
    }

    /**
     * The picked item may be an SshKeyInfo or an Identity; its id is looked up in the identity
     * table, and any other type gives -1. A found record becomes a visible Identity carrying its
     * key, if any. The back stack is popped whether or not the lookup found anything.
     */
    private void openIdentityPicker() {
        IdentitySelectionFragment identitySelectionFragment = new IdentitySelectionFragment();
        identitySelectionFragment.setItemClickListener(new ListPickerFragment.PickListener<Object>() {

            @Override
            public void onItemPicked(Object item) {
                long id = -1;
                if (item instanceof SshKeyInfo) {
                    id = ((SshKeyInfo) item).getId();
                } else if (item instanceof Identity) {
                    id = ((Identity) item).getId();
                }

                IdentityDBModel identityDBModel = AdapterRegistry.getInstance()
                        .getIdentityDbAdapter().getItemByLocalId(id);
                if (identityDBModel != null) {
                    SshKeyDBModel keyDBModel = identityDBModel.getSshKeyId() != null
                            ? AdapterRegistry.getInstance().getSshKeyDbAdapter().getItemByLocalId(
                            identityDBModel.getSshKeyId())
                            : null;

                    setIdentity(new Identity(identityDBModel.getTitle(),
                            identityDBModel.getUsername(), identityDBModel.getPassword(), keyDBModel,
                            identityDBModel.getIdInDatabase(), true), false, true);
                }
                fragmentManager.popBackStack();
            }
        });
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, identitySelectionFragment)
                .addToBackStack((String) null)
                .commit();
    }

    /**
     * The picked id is looked up in the key table, and a found key is stored as a real value, not
     * a hint, which notifies the listener.
     */
    private void openKeyPicker() {
        SelectKeyFragment keyPickerFragment = new SelectKeyFragment();

        keyPickerFragment.setItemClickListener(new ListPickerFragment.PickListener<Object>() {
            @Override
            public void onItemPicked(Object item) {
                long id = -1;
                if (item instanceof SshKeyInfo) {
                    id = ((SshKeyInfo) item).getId();
                } else if (item instanceof Identity) {
                    id = ((Identity) item).getId();
                }
                SshKeyDBModel model = AdapterRegistry.getInstance()
                        .getSshKeyDbAdapter().getItemByLocalId(id);
                if (model != null) {
                    updateSshKeyView(model, false, true);
                }
                fragmentManager.popBackStack();
            }
        });
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, keyPickerFragment)
                .addToBackStack((String) null)
                .commit();
    }

    /**
     * With a group SSH config, its key is shown as a hint and the stored key is cleared. Without
     * one, the key is cleared outright. The extra button update covers the hint branch of
     * updateSshKeyView, which leaves the buttons alone.
     */
    private void loadKeyFromSshConfig() {
        if (group != null && group.getSshConfigId() != null) {
            SshProperties sshProperties = AdapterRegistry.getInstance()
                    .getSshConfigDbAdapter()
                    .getItemByLocalId(group.getSshConfigId()).convertToSshConfig();
            if (sshProperties != null) {
                updateSshKeyView(sshProperties.getSshKey(), true, true);
                updateKeyButtons(true);
            }
        } else {
            updateSshKeyView(null, false, true);
        }
    }

    /**
     * Hint mode with a key removes the key from identity and shows its name only as a hint,
     * without touching the buttons. In every other case the hint is cleared; outside hint mode the
     * key is stored and the listener notified. The text and tag then mirror the key, and the
     * buttons follow it. Hint mode with a null key changes nothing stored and only clears the
     * text.
     */
    private void updateSshKeyView(SshKeyDBModel keyDBModel, boolean fillAsHint, boolean animate) {
        if (fillAsHint && keyDBModel != null) {
            keyTextView.setTag(null);
            setSshKey(null);

            keyTextView.setText("");
            keyTextView.setHint(keyDBModel.toString());
        } else {
            keyTextView.setHint("");
            if (!fillAsHint) {
                setSshKey(keyDBModel);
                if (identityChangedListener != null) {
                    identityChangedListener.onIdentityChanged(getIdentity());
                }
            }
            if (keyTextView != null) {
                if (keyDBModel == null) {
                    keyTextView.setText("");
                } else {
                    keyTextView.setText(keyDBModel.toString());
                }
                keyTextView.setTag(keyDBModel);
            }
            updateKeyButtons(animate);
        }
    }

    private void setPassword(String password) {
        passwordEditText.setText(password);
    }

    /**
     * Creates an empty Identity when none exists so a key can be held before any text is typed.
     */
    private void setSshKey(SshKeyDBModel keyDBModel) {
        if (identity == null) {
            identity = new Identity();
        }
        identity.setSshKey(keyDBModel);
    }

    private void setUsername(String username) {
        usernameEditText.setText(username);
    }

    /**
     * Animated: flips toward the detach button for a visible identity and back for null. A
     * non-visible identity returns without animating. Not animated: the visibilities are set
     * directly, with the detach button shown only for a visible identity.
     */
    private void updateIdentityButtons(Identity identity, boolean animate) {
        if (animate) {
            FlipAnimation identityFlipAnimation = new FlipAnimation(attachIdentityButton, detachIdentityButton);
            if (identity == null) {
                identityFlipAnimation.reverse();
            } else if (!identity.isVisible()) {
                return;
            }
            identityFlipLayout.startAnimation(identityFlipAnimation);
        } else {
            if (identity != null && identity.isVisible()) {
                attachIdentityButton.setVisibility(GONE);
                detachIdentityButton.setVisibility(VISIBLE);
            } else {
                attachIdentityButton.setVisibility(VISIBLE);
                detachIdentityButton.setVisibility(GONE);
            }
        }
    }

    /**
     * Same pattern as the identity buttons, but driven by whether a key is currently stored.
     */
    private void updateKeyButtons(boolean animate) {
        if (animate) {
            FlipAnimation keyFlipAnimation = new FlipAnimation(attachKeyButton, detachKeyButton);
            if (getSshKey() == null) {
                keyFlipAnimation.reverse();
            }
            keyFlipLayout.startAnimation(keyFlipAnimation);
        } else {
            attachKeyButton.setVisibility(getSshKey() == null ? VISIBLE : GONE);
            detachKeyButton.setVisibility(getSshKey() == null ? GONE : VISIBLE);
        }
    }

    /**
     * One bullet per character, so "abc" becomes three bullets; only the length of the password
     * shows in the hint.
     */
    private CharSequence maskPassword(String password) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            builder.append("\u2022");
        }
        return builder.toString();
    }

    /**
     * Falls back to the username when the title is empty.
     */
    private CharSequence getDisplayTitle(Identity identity) {
        String identityTitle = identity.getTitle();
        return TextUtils.isEmpty(identityTitle) ? identity.getUsername() : identityTitle;
    }

    public void setFragmentAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    /**
     * With saving disabled, these fields keep no typed text through view state restore.
     */
    public void setFieldsSaveEnabled(boolean enabled) {
        usernameEditText.setSaveEnabled(enabled);
        passwordEditText.setSaveEnabled(enabled);
    }

    /**
     * Distinct ids keep the saved state of several editors in one hierarchy apart.
     */
    public void setFieldIds(boolean enabled, int usernameId, int passwordId) {
        setFieldsSaveEnabled(enabled);
        usernameEditText.setId(usernameId);
        passwordEditText.setId(passwordId);
    }

    /**
     * Checks only the username: first non-empty, then SshUriUtils.isLocalhostAvailable. The second
     * check runs only if the first passes.
     */
    public boolean validateWithMessages() {
        return validator.validate(R.string.required_field, new Validator<String>() {
            @Override
            public boolean test(String field) {
                return !TextUtils.isEmpty(field);
            }
        }) && validator.validate(R.string.error_incorrect_format, new Validator<String>() {
            @Override
            public boolean test(String field) {
                return SshUriUtils.isLocalhostAvailable(field);
            }
        });
    }

    /**
     * Same two username checks without message resources.
     */
    public boolean validateFields() {
        return validator.validate(new Validator<String>() {
            @Override
            public boolean test(String s) {
                return !TextUtils.isEmpty(s);
            }
        }) && validator.validate(new Validator<String>() {
            @Override
            public boolean test(String s) {
                return SshUriUtils.isLocalhostAvailable(s);
            }
        });
    }

    public boolean validateFormat() {
        return validator.validate(R.string.error_incorrect_format, new Validator<String>() {
            @Override
            public boolean test(String s) {
                return SshUriUtils.isLocalhostAvailable(s);
            }
        });
    }

    /**
     * A visible identity is left as picked. A non-visible one is overwritten from the fields and
     * the stored key. With no identity, one is created only when hasAnyCredentials is true, so
     * empty fields keep it null.
     */
    public void refreshIdentity() {
        if (hasIdentity()) {
            if (!identity.isVisible()) {
                identity.setUsername(getUsername());
                identity.setPassword(getPassword());
                identity.setSshKey(getSshKey());
            }
        } else {
            if (hasAnyCredentials()) {
                identity = new Identity(getUsername(), getPassword(), getSshKey(), false);
            }
        }
    }

    /**
     * May return null when nothing has been entered; the refresh makes the result reflect the
     * current typed text.
     */
    public Identity getIdentity() {
        refreshIdentity();
        return identity;
    }

    public String getPassword() {
        return passwordEditText.getText().toString();
    }

    public String getUsername() {
        return usernameEditText.getText().toString();
    }

    public MaterialEditText getUsernameEditText() {
        return usernameEditText;
    }

    /**
     * Needs a non-null identity. The watcher is detached so filling the two fields does not notify
     * per field. The listener still fires once, from the key update, which runs outside hint mode.
     */
    public void setIdentity(Identity identity) {
        usernameEditText.removeTextChangedListener(textWatcher);
        passwordEditText.removeTextChangedListener(textWatcher);
        this.identity = identity;
        setUsername(identity.getUsername());
        setPassword(identity.getPassword());
        updateSshKeyView(identity.getSshKey(), false, false);
        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
    }

    public void setIdentity(Identity identity, boolean fillViewsAsHint, boolean animate) {
        // The fields are editable only for no identity or a non-visible one; a visible identity
        // locks them.
        final boolean isSavedIdentity = identity == null || !identity.isVisible();

        // These clears still reach the watcher, so the listener sees a refresh of the previous
        // identity first.
        setUsername("");
        setPassword("");
        passwordEditText.setEnabled(isSavedIdentity);
        usernameEditText.setEnabled(isSavedIdentity);

        // No identity: show the typed-credential fields and hide the identity title row.
        if (identity == null) {
            showPasswordAndKeyLayout();

            identityLabel.setVisibility(GONE);
            identityDivider.setVisibility(GONE);
            identityTextView.setVisibility(GONE);
            identityTextView.setText("");

            usernameEditText.setVisibility(VISIBLE);

        } else if (!identity.isVisible()) {
            showPasswordAndKeyLayout();

            if (fillViewsAsHint) {
                if (!TextUtils.isEmpty(identity.getUsername())) {
                    usernameEditText.setHint(identity.getUsername());
                }

                if (!TextUtils.isEmpty(identity.getPassword())) {
                    passwordEditText.setHint(maskPassword(identity.getPassword()));
                }
            } else {
                setUsername(identity.getUsername());
                setPassword(identity.getPassword());
            }

            if (keyLayoutEnabled) {
                updateSshKeyView(identity.getSshKey(), fillViewsAsHint, false);
            }
        } else {
            hidePasswordAndKeyLayout();
            identityLabel.setVisibility(VISIBLE);
            identityDivider.setVisibility(VISIBLE);
            identityTextView.setVisibility(VISIBLE);

            usernameEditText.setVisibility(GONE);

            CharSequence identityTitle = getDisplayTitle(identity);

            if (fillViewsAsHint) {
                identityTextView.setHint(identityTitle);
            } else {
                identityTextView.setText(identityTitle);
            }
        }

        // Only a non-hint call stores the identity and notifies. A hint call keeps the stored
        // identity, and with no identity it clears the key text through hint mode.
        if (!fillViewsAsHint) {
            this.identity = identity;

            if (identityChangedListener != null) {
                identityChangedListener.onIdentityChanged(getIdentity());
            }
        } else {
            if (keyLayoutEnabled && identity == null) {
                updateSshKeyView(null, true, false);
            }
        }

        updateIdentityButtons(identity, animate);
    }

    public void setIdentityChangedListener(OnIdentityChangedListener identityChangedListener) {
        this.identityChangedListener = identityChangedListener;
    }

    /**
     * Applies an inherited identity only where the user has set nothing. With no identity and
     * empty fields it is shown as hints. A non-visible identity with empty fields gets hints
     * unless a key is stored while the key section is enabled. When fields hold text, only the
     * empty fields and a missing key get hints. A visible identity is never changed.
     */
    public void setMergeIdentity(Identity identity) {
        if (this.identity == null) {
            if ((usernameEditText == null || TextUtils.isEmpty(usernameEditText.getText()))
                    && (passwordEditText == null || TextUtils.isEmpty(passwordEditText.getText()))) {

                setIdentity(identity, true, false);
            }
        } else if (!this.identity.isVisible()) {
            if (usernameEditText != null && TextUtils.isEmpty(usernameEditText.getText())
                    && passwordEditText != null && TextUtils.isEmpty(passwordEditText.getText())) {
                // The two conditions exclude each other through keyLayoutEnabled, so at most one
                // of these calls runs.
                if ((keyLayoutEnabled && getSshKey() == null)) {
                    setIdentity(identity, true, false);
                }

                if (!keyLayoutEnabled) {
                    setIdentity(identity, true, false);
                }

            } else {
                // Only a non-visible incoming identity supplies per-field hints here.
                if (identity != null && !identity.isVisible()) {
                    if (usernameEditText != null && TextUtils.isEmpty(usernameEditText.getText())
                            && !TextUtils.isEmpty(identity.getUsername())) {
                        usernameEditText.setHint(identity.getUsername());
                    }

                    if (passwordEditText != null && TextUtils.isEmpty(passwordEditText.getText())
                            && !TextUtils.isEmpty(identity.getPassword())) {
                        passwordEditText.setHint(maskPassword(identity.getPassword()));
                    }

                    if (keyLayoutEnabled && getSshKey() == null && identity.getSshKey() != null) {
                        updateSshKeyView(identity.getSshKey(), true, false);
                    }
                }
            }
        }
    }

    /**
     * Called with the result of getIdentity, which may be null.
     */
    public interface OnIdentityChangedListener {
        void onIdentityChanged(Identity identity);
    }

}
