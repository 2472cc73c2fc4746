/*
 * Builds and drives one non-cancelable AlertDialog that takes the user through setting up a
 * connection: choosing SSH, Telnet or Mosh, picking an identity or typing a username, entering a
 * password, passphrase or keyboard-interactive answer, confirming a host fingerprint, and showing
 * connecting, log, failed and connected states. Each request method sets the state text, switches
 * the ViewFlipper to one child layout and rebinds the dialog's buttons to listeners that pass the
 * user's input to a ResultCallback. setDialogInfo must run before any request method, because they
 * all read dialogInfo. On most paths showPrompt runs before setDialogButtons, since showPrompt
 * looks up the negative button and creates the custom positive button that setDialogButtons then
 * uses.
 */
package com.server.auditor.ssh.client.session;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.haibison.android.lockpattern.LockPatternActivity;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.changepassword.LockStateUtils;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;

/**
 * Watches the activity lifecycle so the keyboard layout listener is only attached while the
 * activity is resumed.
 */
public class SshUserInfoViewManager implements LifecycleObserver {
    private RecyclerView identityList;
    private IdentityAdapter identityAdapter;
    private Button positiveButton;
    private ViewFlipper flipper;
    private AppCompatActivity activity;
    private AlertDialog dialog;
    private TextView stateText;
    private ProgressBar progressBar;
    private Button negativeButton;
    private View rootView;
    private DialogInfo dialogInfo;
    /**
     * The most recent auth input field set up by setupAuthPromptField or setupPasswordField, which
     * setSecureState passes to ScreenSecurity.
     */
    private View currentInputField;
    /**
     * Grows with every appendLog call and is never cleared, so showConnecting shows the whole
     * history gathered so far.
     */
    private String logText = "";
    /**
     * Spacer that the layout listener shows while the soft keyboard is open over the username or
     * passphrase layout.
     */
    private View invisibleView;
    /**
     * Makes the keyboard's action key submit the prompt by clicking the custom positive button;
     * returning true consumes the event.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            positiveButton.performClick();
            return true;
        }
    };
    /**
     * Non-null only between resume and pause; the null check in resume keeps it from being
     * registered twice.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Layout whose password reveal waits on a PIN or pattern check; showUnlockedPassword finishes
     * the reveal and clearPendingUnlock drops it.
     */
    private View pendingUnlockView;

    /**
     * Inflates with a null parent because the view becomes the dialog's content in createDialog.
     * That call must come before the findViewById lookups below, because those lookups read the
     * same rootView.
     */
    public SshUserInfoViewManager(AppCompatActivity activity, LayoutInflater inflater) {
        this.activity = activity;
        rootView = inflater.inflate(R.layout.connection_flow_dialog, null);

        activity.getLifecycle().addObserver(this);

        createDialog();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Before Lollipop the progress drawables are tinted by hand with a colour filter to the
        // accent colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
        }

        flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
        stateText = (TextView) rootView.findViewById(R.id.state);
        invisibleView = rootView.findViewById(R.id.invisible_view);
    }

    /**
     * Keyboard visibility is estimated from how much of the window's height the visible frame
     * leaves uncovered.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void resume() {
        if (layoutListener == null && rootView != null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();

                    //r will be populated with the coordinates of your view that area still visible.
                    rootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    View passwordLayout = rootView.findViewById(R.id.passphrase_layout);
                    View usernameLayout = rootView.findViewById(R.id.username_layout);

                    // The spacer only appears for the passphrase and username layouts. On every
                    // other child, or when the keyboard is closed, it is hidden.
                    if (keypadHeight > screenHeight * 0.15 && (flipper.getDisplayedChild() == flipper.indexOfChild(passwordLayout) ||
                            flipper.getDisplayedChild() == flipper.indexOfChild(usernameLayout))) { // 0.15 ratio is perhaps enough to determine keypad height.
                        // keyboard is opened
                        invisibleView.setVisibility(View.VISIBLE);
                    } else {
                        // keyboard is closed
                        invisibleView.setVisibility(View.GONE);
                    }
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Removes the listener so it does not fire while paused, and nulls it so the next resume
     * registers a new one.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void pause() {
        if (rootView != null && layoutListener != null) {
            // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only have the
            // removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
            layoutListener = null;
        }
    }

    /**
     * Shows the dialog and gets its buttons ready. The dialog has to be shown first, because
     * AlertDialog creates its buttons only when it is shown; before that getButton returns null.
     */
    private void showPrompt(@Nullable final EditText editText) {
        dialog.show();
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The stock positive button is hidden and a custom button takes its place in the same
        // button bar, so the prompts control its clicks themselves.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        negativeButton.setTextColor(ContextCompat.getColor(activity, R.color.accent));

        ViewGroup parent = (ViewGroup) negativeButton.getParent();
        // The id is the hash of a fixed string. The lookup finds the button added on an earlier
        // call, so repeated prompts reuse one button instead of adding more.
        positiveButton = (Button) parent.findViewById("custom_positive_button".hashCode());
        if (positiveButton == null) {
            positiveButton = new AppCompatButton(new ContextThemeWrapper(activity, R.style.buttonAccent));
            positiveButton.setId("custom_positive_button".hashCode());
            parent.addView(positiveButton);
        }

        // When given a field, this raises the keyboard and focuses the field. The accessibility
        // events are posted so they fire after layout, once the new field is on screen.
        if (editText != null) {
            ScreenSecurity.showKeyboard(activity);
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            });
            editText.requestFocus();
        }
    }

    void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * The negative button is declared with a null listener only so AlertDialog creates it;
     * setDialogButtons later replaces its click listener. Back presses and outside touches are
     * ignored until showConnectionTypeLayout allows outside touches.
     */
    private void createDialog() {
        dialog = new AlertDialog.Builder(activity).setNegativeButton(R.string.no, null).create();
        dialog.setView(rootView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Stores the request context, updates the header for it and resets the progress bar to
     * determinate.
     */
    void setDialogInfo(DialogInfo dialogInfo) {
        this.dialogInfo = dialogInfo;
        updateHeader();
        hideProgress();
    }

    /**
     * Sets the host icon for Host connections and shows the alias, or the host when the alias is
     * empty. With no connection it logs a NullPointerException to Crashlytics and finishes the
     * activity.
     */
    private void updateHeader() {
        if (dialogInfo.connection instanceof Host) {
            ImageView hostImage = (ImageView) rootView.findViewById(R.id.host_icon);
            HostIconResolver iconResolver = HostIconResolver.fromOsType(((Host) dialogInfo.connection).getOsModelType());
            hostImage.setImageDrawable(iconResolver.getDisconnectedIcon(activity));
        }
        if (dialogInfo.connection != null) {
            String host = dialogInfo.connection.getHost();
            String alias;
            if (!TextUtils.isEmpty(dialogInfo.connection.getAlias())) {
                alias = dialogInfo.connection.getAlias();
            } else {
                alias = host;
            }

            TextView aliasText = (TextView) rootView.findViewById(R.id.alias);
            aliasText.setText(alias);
        } else {
            Crashlytics.logException(new NullPointerException("DialogInfo = " + dialogInfo));
            activity.finish();
        }
    }

    /**
     * True only when dialogInfo asks for logs and the log layout is the flipper's current child.
     */
    public boolean isLogVisible() {
        View logLayout = rootView.findViewById(R.id.log_layout);
        return dialogInfo.showLogs && (flipper.getDisplayedChild() == flipper.indexOfChild(logLayout));
    }

    public void selectConnectionType(OnClickListener listener) {
        showConnectionTypeLayout(listener);
    }

    public void requestIdentity(SshUserInfoActivity.ResultCallback<Parcelable> callback) {
        requestUsername(callback);
    }

    public void requestPassword(SshUserInfoActivity.ResultCallback<String> callback) {
        View passwordLayout = createPasswordView();
        showPasswordPrompt(passwordLayout, callback);
    }

    public void requestPassphrase(SshUserInfoActivity.ResultCallback<String> callback) {
        showPassphrasePrompt(callback);
    }

    /**
     * The server's keyboard-interactive prompt text comes from dialogInfo.message.
     */
    public void requestKeyboardInteractive(SshUserInfoActivity.ResultCallback<String> callback) {
        View keyboardPassword = createKeyboardInteractiveView(dialogInfo.message);
        showPasswordPrompt(keyboardPassword, callback);
    }

    public void requestFingerprint(SshUserInfoActivity.ResultCallback callback) {
        showFingerprintConfirm(dialogInfo.message, callback);
    }

    /**
     * Shows dialogInfo.message in the log area. The positive button (ok text) calls onSubmit(null)
     * and the negative button (retry text) calls onCancel.
     */
    public void showConnectionFailed(final SshUserInfoActivity.ResultCallback<Void> callback) {
        stateText.setText(activity.getString(R.string.connection_failed));
        showLog(dialogInfo.message);
        setDialogButtons(R.string.ok, R.string.retry_dialog_button_text, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSubmit(null);
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    /**
     * Shows the accumulated logText and offers only a cancel button.
     */
    public void showConnecting(final SshUserInfoActivity.ResultCallback callback) {
        stateText.setText(activity.getString(R.string.connecting));
        showLog(logText);
        setDialogButtons(null, R.string.cancel, null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    /**
     * Always adds to logText with a leading newline, so appending "a" to an empty log gives "\na".
     * The view is only refreshed while the log layout is shown; otherwise the text waits for the
     * next showConnecting.
     */
    public void appendLog(final String debugMessage) {
        logText += "\n" + debugMessage;
        View logLayout = rootView.findViewById(R.id.log_layout);
        if (flipper.getDisplayedChild() == flipper.indexOfChild(logLayout)) {
            final ScrollView scrollView = (ScrollView) logLayout.findViewById(R.id.log_scroll_view);
            TextView textView = (TextView) logLayout.findViewById(R.id.log_text_view);
            textView.setText(logText);
            // The scroll is posted so it runs after the new text has been laid out and fullScroll
            // can reach the new bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Does not switch the flipper or call showPrompt, so it relies on an earlier prompt having
     * created positiveButton and negativeButton.
     */
    public void showConnectingWithProgress(final SshUserInfoActivity.ResultCallback callback) {
        stateText.setText(activity.getString(R.string.connecting));
        progressBar.setIndeterminate(true);
        setDialogButtons(null, R.string.cancel, null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    private void hideProgress() {
        progressBar.setIndeterminate(false);
    }

    /**
     * Only acts while the dialog is showing, which also means showPrompt has already set up both
     * buttons. It swaps in the connected host icon, shows the empty layout and hides both buttons.
     */
    public void showConnected() {
        if (dialog.isShowing()) {
            if (dialogInfo.connection instanceof Host) {
                //set server icon per host type
                ImageView hostImage = (ImageView) rootView.findViewById(R.id.host_icon);
                hostImage.setImageDrawable(HostIconResolver.fromOsType(((Host) dialogInfo.connection).getOsModelType()).getConnectedIcon(activity));
            }
            stateText.setText(activity.getString(R.string.connected));
            flipper.setDisplayedChild(flipper.indexOfChild(rootView.findViewById(R.id.empty_layout)));
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
    }

    /**
     * The no-op cancel listener replaces the one set by showConnectionTypeLayout, so a cancel
     * after this point no longer finishes the activity.
     */
    public void disableCancel() {
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * This is the only screen that allows outside touches to cancel. Cancelling restores the
     * secure screen state, dismisses the dialog, finishes the activity with no transition and
     * sends result code 9 with no data to dialogInfo.receiver.
     */
    private void showConnectionTypeLayout(final OnClickListener listener) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setSecureState(true, dialogInfo.terminalSession);
                dismissDialog();
                activity.finish();
                activity.overridePendingTransition(0, 0);
                dialogInfo.receiver.send(9, null);
            }
        });
        stateText.setText(activity.getString(R.string.determining_connection_type));
        View connectionTypeLayout = rootView.findViewById(R.id.connection_type_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(connectionTypeLayout));
        ViewGroup sshLayout = (ViewGroup) connectionTypeLayout.findViewById(R.id.ssh_layout);
        ViewGroup telnetLayout = (ViewGroup) connectionTypeLayout.findViewById(R.id.telnet_layout);
        ViewGroup moshLayout = (ViewGroup) connectionTypeLayout.findViewById(R.id.mosh_layout);
        // When Mosh is enabled, the SSH row's label shows the Mosh dialog title.
        if (dialogInfo.connection.getSafeSshProperties().isUseMosh()) {
            TextView moshSshTextView = (TextView) sshLayout.findViewById(R.id.ssh_mosh_text_view);
            moshSshTextView.setText(R.string.mosh_dialog_title);
        }

        fillConnectionInfo(connectionTypeLayout);
        // All three rows share one listener, which has to tell them apart by the clicked view.
        sshLayout.setOnClickListener(listener);
        telnetLayout.setOnClickListener(listener);
        moshLayout.setOnClickListener(listener);
        // No field is passed, so no keyboard appears. The call comes before setDialogButtons
        // because it creates the buttons that the all-null call then hides.
        showPrompt((EditText) null);
        setDialogButtons(null, null, null, null);
    }

    /**
     * Builds command-line style summaries for the SSH and Telnet rows, using the alias when one is
     * set and the host otherwise.
     */
    private void fillConnectionInfo(View view) {
        TextView sshInfoView = (TextView) view.findViewById(R.id.ssh_info_text_view);
        TextView telnetInfoView = (TextView) view.findViewById(R.id.telnet_info_text_view);

        //Fill SSH connect string
        //If host alias set, use alias instead of hostname
        String hostAlias = dialogInfo.connection.getAlias();
        if (TextUtils.isEmpty(hostAlias)) {
            hostAlias = dialogInfo.connection.getHost();
        }

        String sshString = activity.getString(R.string.ssh_);
        SshProperties sshProperties = dialogInfo.connection.getSshProperties();
        // Example: alias "web", user "root", port 2222 gives the ssh_ prefix followed by "root@web
        // -p 2222". Without SSH properties the result is the prefix plus "web -p 22", and the
        // mosh_ prefix is only used when properties exist and Mosh is enabled.
        if (sshProperties != null) {
            if (sshProperties.isUseMosh()) sshString = activity.getString(R.string.mosh_);
            String user = sshProperties.getUser();
            if (!TextUtils.isEmpty(user)) {
                sshString = sshString.concat(String.format("%s@", user));
            }
            int port = sshProperties.getPortOrDefaultValue();
            sshString = sshString.concat(hostAlias)
                    .concat(" -p ")
                    .concat(String.valueOf(port));
        } else {
            sshString = sshString.concat(String.format("%s -p 22", hostAlias));
        }

        String telnetString = activity.getString(R.string.telnet_);
        TelnetProperties telnetProperties = dialogInfo.connection.getTelnetProperties();
        // Example: Telnet username "admin" and a null or zero port give the telnet_ prefix
        // followed by " -l admin web 23". When there are no Telnet properties, no port is
        // appended.
        if (telnetProperties != null
                && telnetProperties.getIdentity() != null
                && !TextUtils.isEmpty(telnetProperties.getIdentity().getUsername())) {
            telnetString += String.format(" -l %s ", telnetProperties.getIdentity().getUsername());
        }
        telnetString = telnetString + hostAlias;
        if (telnetProperties != null) {
            telnetString = telnetString.concat(String.format(" %s",
                    telnetProperties.getPort() != null && telnetProperties.getPort() != 0 ? telnetProperties.getPort() : "23"));
        }
        sshInfoView.setText(sshString);
        telnetInfoView.setText(telnetString);
    }

    /**
     * Lets the user either pick a stored identity from the list or type a username. Either choice
     * goes to the callback as a Parcelable Identity.
     */
    public void requestUsername(final SshUserInfoActivity.ResultCallback<Parcelable> callback) {
        stateText.setText(activity.getString(R.string.requesting_username));
        final View usernameLayout = rootView.findViewById(R.id.username_layout);
        // The username screen never offers the password reveal toggle.
        hidePassLockButton(usernameLayout);
        flipper.setDisplayedChild(flipper.indexOfChild(usernameLayout));
        setupSaveUsernameBox(usernameLayout);

        final MaterialEditText usernameField = setupAuthPromptField(usernameLayout);
        usernameField.setEnabled(true);
        usernameField.setHint(activity.getString(R.string.username));
        usernameField.setFloatingLabelText(activity.getString(R.string.username));

        setupIdentityList(usernameLayout);
        showPrompt(usernameField);

        final OnClickListener okListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selection in the list takes precedence, but only while the list is visible.
                // Once typing has hidden the list, the typed username is used even if an item is
                // still selected.
                if (identityList.getVisibility() == View.VISIBLE && identityAdapter.getSelectedCount() != 0) {
                    // The field is disabled after a submit so the value cannot change while the
                    // callback works.
                    usernameField.setEnabled(false);
                    usernameField.setShowClearButton(false);

                    final Identity selectedIdentity = identityAdapter.getIdentity((Integer) identityAdapter.getSelectedPositions().get(0));
                    callback.onSubmit(selectedIdentity);
                } else {
                    String username = usernameField.getText().toString();
                    if (!TextUtils.isEmpty(username)) {
                        usernameField.setEnabled(false);
                        usernameField.setShowClearButton(false);
                        // A typed username becomes a new Identity with the other constructor
                        // arguments null and false. It is saved only when the save checkbox is
                        // both visible and checked.
                        Identity identity = new Identity(username, null, null, false);
                        if (isSaveChecked(usernameLayout)) {
                            CredentialSaver.saveUsername(dialogInfo.connection, username);
                        }
                        callback.onSubmit(identity);
                    } else {
                        usernameField.setError(activity.getString(R.string.required_field));
                    }
                }
            }
        };

        final OnClickListener cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        setDialogButtons(R.string.ok, R.string.cancel, okListener, cancelListener);
    }

    /**
     * Prepares the shared auth field for plain text and records it as currentInputField.
     */
    private MaterialEditText setupAuthPromptField(View parentView) {
        final MaterialEditText editText = (MaterialEditText) parentView.findViewById(R.id.authPromptEditText);
        editText.setOnEditorActionListener(editorActionListener);
        editText.setShowClearButton(true);
        final LinearLayout checkboxLayout = (LinearLayout) parentView.findViewById(R.id.checkbox_layout);
        // Only the no-suggestions flag is set, so the keyboard offers no dictionary suggestions
        // for the username.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // Disable dictionary from the keyboard
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a change that inserts exactly one character switches to typing mode, hiding
                // the identity list and showing the save box. Pasting "abc" has count 3 and leaves
                // the views unchanged.
                if (count == 1) {
                    identityList.setVisibility(View.GONE);
                    checkboxLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field brings back the identity list and hides the save box.
                if (TextUtils.isEmpty(s)) {
                    checkboxLayout.setVisibility(View.GONE);
                    identityList.setVisibility(View.VISIBLE);
                }
            }
        });

        currentInputField = editText;
        return editText;
    }

    /**
     * A new adapter is built on every call. On each click the current selection is cleared before
     * the clicked item is toggled, so the selection follows the latest click.
     */
    private void setupIdentityList(View usernameView) {
        identityList = (RecyclerView) usernameView.findViewById(R.id.identity_list_view);
        identityAdapter = new IdentityAdapter(activity, new IdentityAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int viewId) {
                identityList.requestFocus();
                if (identityAdapter.getSelectedCount() > 0) {
                    identityAdapter.clearSelection();
                }
                identityAdapter.toggleSelection(viewId);
                identityAdapter.notifyDataSetChanged();
            }
        });
        identityList.setAdapter(identityAdapter);
        identityList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * The save-username box is only shown for connections with a positive host id; with a null or
     * zero id it stays hidden.
     */
    private void setupSaveUsernameBox(View usernameView) {
        View layout = new DialogFieldsBuilder(usernameView).showHostname(true).showInputField(true).showIdentityList(true).build();
        TextView hostLabel = (TextView) layout.findViewById(R.id.hostname_text_view);
        CheckBox chkSave = (CheckBox) layout.findViewById(R.id.checkbox);
        fillHostLabel(hostLabel);
        if (dialogInfo.connection.getHostId() != null && dialogInfo.connection.getHostId() > 0) {
            chkSave.setVisibility(View.VISIBLE);
            chkSave.setHint(activity.getString(R.string.save_username));
        } else {
            chkSave.setVisibility(View.GONE);
        }
    }

    /**
     * Completes a reveal that bindPassLockToggle deferred. It checks the toggle, switches to the
     * unlock drawable and removes the masking transformation. pendingUnlockView is left set.
     */
    public void showUnlockedPassword() {
        if (pendingUnlockView != null) {
            ToggleButton lockButton = findPassLockButton(pendingUnlockView);
            lockButton.setChecked(true);
            lockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
            findPasswordLayout(pendingUnlockView).getEditText().setTransformationMethod(null);
            ScreenSecurity.showKeyboard(activity);
        }
    }

    public void clearPendingUnlock() {
        pendingUnlockView = null;
        ScreenSecurity.showKeyboard(activity);
    }

    /**
     * Checking the toggle reveals the password at once unless the app is locked. In that case the
     * layout is remembered, the keyboard hidden and a PIN or lock-pattern check started.
     * Unchecking masks the text again.
     */
    private void bindPassLockToggle(final ToggleButton passLockButton, final View passwordLayout, final EditText passwordField) {
        passLockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton lockButton = (ToggleButton) v;
                if (lockButton.isChecked()) {
                    if (LockStateUtils.isAppLocked(activity)) {
                        pendingUnlockView = passwordLayout;
                        ScreenSecurity.hideKeyboard(activity, passwordField);
                        Intent intent = new Intent(activity, PinScreenActivity.class);
                        intent.setAction("pin_screen_action_confirm");
                        // The lock pattern screen replaces the PIN screen when a lock pattern is
                        // enabled.
                        if (LockStateUtils.isLockPatternEnabled(activity)) {
                            intent = new Intent(activity, LockPatternActivity.class);
                            intent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
                        }
                        // The toggle is unchecked again so it stays locked until
                        // showUnlockedPassword runs. The result comes back to the activity with
                        // request code 100.
                        lockButton.setChecked(false);
                        activity.startActivityForResult(intent, 100);
                    } else {
                        passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
                        passwordField.setTransformationMethod(null);
                    }
                } else {
                    passLockButton.setBackgroundResource(R.drawable.btn_pass_lock);
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
    }

    /**
     * Shared by the password and keyboard-interactive prompts, which both use password_layout. An
     * empty entry shows a required-field error and does not call the callback.
     */
    private void showPasswordPrompt(final View passwordLayout, final SshUserInfoActivity.ResultCallback<String> callback) {
        flipper.setDisplayedChild(flipper.indexOfChild(passwordLayout));
        final MaterialEditText editText = setupPasswordField(passwordLayout);
        final TextInputLayout textInputLayout = findPasswordLayout(passwordLayout);

        final ToggleButton passLockButton = findPassLockButton(passwordLayout);
        if (passLockButton != null) {
            bindPassLockToggle(passLockButton, passwordLayout, editText);
        }
        editText.setEnabled(true);

        // Set password hint
        editText.setHint(activity.getString(R.string.prompt_password));
        editText.setFloatingLabelText(activity.getString(R.string.prompt_password));
        showPrompt(editText);

        final OnClickListener okListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = editText.getText().toString();
                if (!TextUtils.isEmpty(password)) {
                    editText.setEnabled(false);
                    // The visibility toggle is turned off after a submit so a disabled field
                    // cannot be revealed.
                    textInputLayout.setPasswordVisibilityToggleEnabled(false);
                    // The callback runs before the save. The password is stored with the identity
                    // from the connection's SSH properties, and only when the save box is visible
                    // and checked.
                    callback.onSubmit(password);
                    if (isSaveChecked(passwordLayout))
                        CredentialSaver.savePassword(dialogInfo.connection, dialogInfo.connection.getSafeSshProperties().getIdentity(), password);
                } else {
                    editText.setError(activity.getString(R.string.required_field));
                }
            }
        };

        final OnClickListener cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        setDialogButtons(R.string.ok, R.string.cancel, okListener, cancelListener);
    }

    /**
     * Reuses password_layout, adds the server's message, and requests no save checkbox.
     */
    private View createKeyboardInteractiveView(String passwordMessage) {
        stateText.setText(activity.getString(R.string.keyboard_interactive_request));
        final View passwordLayout = rootView.findViewById(R.id.password_layout);
        View layout = new DialogFieldsBuilder(passwordLayout).showHostname(true).showMessage(true).showInputField(true).build();
        TextView keyboardInteractiveMessage = (TextView) layout.findViewById(R.id.keyboard_interactive_message);
        TextView hostLabel = (TextView) layout.findViewById(R.id.hostname_text_view);
        keyboardInteractiveMessage.setText(passwordMessage);
        fillHostLabel(hostLabel);
        return layout;
    }

    /**
     * The save-password checkbox is requested only for connections with a positive host id.
     */
    private View createPasswordView() {
        stateText.setText(activity.getString(R.string.requesting_password));
        final View passwordLayout = rootView.findViewById(R.id.password_layout);
        View layout = new DialogFieldsBuilder(passwordLayout).showHostname(true).showInputField(true).showSaveCheckbox(dialogInfo.connection.getHostId() != null && dialogInfo.connection.getHostId() > 0).build();
        TextView hostLabel = (TextView) layout.findViewById(R.id.hostname_text_view);
        CheckBox chkSave = (CheckBox) layout.findViewById(R.id.checkbox);
        fillHostLabel(hostLabel);
        chkSave.setHint(activity.getString(R.string.save_password));
        return layout;
    }

    /**
     * The passphrase screen always requests its save checkbox, unlike the password screen, which
     * only does so for stored hosts.
     */
    private void showPassphrasePrompt(final SshUserInfoActivity.ResultCallback<String> callback) {
        stateText.setText(activity.getString(R.string.requesting_passphrase));
        final View passphraseLayout = rootView.findViewById(R.id.passphrase_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(passphraseLayout));
        final MaterialEditText editText = setupPasswordField(passphraseLayout);
        final TextInputLayout textInputLayout = findPasswordLayout(passphraseLayout);

        final ToggleButton passLockButton = findPassLockToggle(passphraseLayout);
        if (passLockButton != null) {
            bindPassLockToggle(passLockButton, passphraseLayout, editText);
        }
        editText.setEnabled(true);

        setupPassphraseView(passphraseLayout);
        editText.setHint(activity.getString(R.string.pass_phrase));
        editText.setFloatingLabelText(activity.getString(R.string.pass_phrase));
        showPrompt(editText);

        final OnClickListener okListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String passphrase = editText.getText().toString();
                if (!TextUtils.isEmpty(passphrase)) {
                    editText.setEnabled(false);
                    textInputLayout.setPasswordVisibilityToggleEnabled(false);
                    callback.onSubmit(passphrase);
                    if (isSaveChecked(passphraseLayout))
                        CredentialSaver.savePassphrase(dialogInfo.connection, passphrase);
                } else {
                    editText.setError(activity.getString(R.string.required_field));
                }
            }
        };

        final OnClickListener cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        setDialogButtons(R.string.ok, R.string.cancel, okListener, cancelListener);
    }

    /**
     * Clears any earlier entry and sets a masked password input type. currentInputField then
     * points at this field.
     */
    private MaterialEditText setupPasswordField(View passwordView) {
        MaterialEditText editText = (MaterialEditText) passwordView.findViewById(R.id.authPromptEditText);
        editText.setOnEditorActionListener(editorActionListener);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setText(""); // Clear some updated passwords
        editText.setShowClearButton(false);

        currentInputField = editText;
        return editText;
    }

    /**
     * Turns off the built-in visibility toggle on every lookup, because the pass lock button
     * handles revealing instead.
     */
    private TextInputLayout findPasswordLayout(View passwordLayout) {
        TextInputLayout layout = (TextInputLayout) passwordLayout.findViewById(R.id.authPromptEditTextLayout);
        layout.setPasswordVisibilityToggleEnabled(false);
        return layout;
    }

    private ToggleButton hidePassLockButton(View parentView) {
        ToggleButton toggleButton = (ToggleButton) parentView.findViewById(R.id.pass_lock_button);
        toggleButton.setVisibility(View.GONE);
        return toggleButton;
    }

    private ToggleButton findPassLockButton(View parentView) {
        ToggleButton toggleButton = (ToggleButton) parentView.findViewById(R.id.pass_lock_button);
        return toggleButton;
    }

    private ToggleButton findPassLockToggle(View parentView) {
        ToggleButton toggleButton = (ToggleButton) parentView.findViewById(R.id.pass_lock_button);
        return toggleButton;
    }

    /**
     * The key label is filled only when there is a chaining host; otherwise it keeps its earlier
     * text.
     */
    private void setupPassphraseView(View passwordView) {
        View layout = new DialogFieldsBuilder(passwordView).showHostname(true).showKeyLabel(true).showInputField(true).showSaveCheckbox(true).build();
        TextView hostLabel = (TextView) layout.findViewById(R.id.hostname_text_view);
        TextView keyTextView = (TextView) layout.findViewById(R.id.keyTextView);
        CheckBox chkSave = (CheckBox) layout.findViewById(R.id.checkbox);
        fillHostLabel(hostLabel);
        if (dialogInfo.chainingHost != null) {
            keyTextView.setText(dialogInfo.chainingHost.getSshKeyLabel());
        }
        chkSave.setHint(activity.getString(R.string.save_passphrase));
    }

    /**
     * A chaining host takes precedence over the connection for both host and user. An empty
     * username is shown as "[user]", and host_format receives the username first and the host
     * second.
     */
    private void fillHostLabel(TextView hostLabel) {
        String host, username;
        if (dialogInfo.chainingHost != null) {
            host = dialogInfo.chainingHost.getHost();
            username = dialogInfo.chainingHost.getUsername();
        } else {
            host = dialogInfo.connection.getHost();
            username = dialogInfo.connection.getSafeSshProperties().getUser();
        }
        if (TextUtils.isEmpty(username))
            username = "[user]";
        hostLabel.setText(String.format(activity.getString(R.string.host_format), username, host));
    }

    /**
     * A checked box inside a hidden checkbox layout does not count, so saving needs both the
     * layout to be visible and the box to be checked.
     */
    private boolean isSaveChecked(View parent) {
        LinearLayout checkBoxlayout = (LinearLayout) parent.findViewById(R.id.checkbox_layout);
        CheckBox checkBox = (CheckBox) parent.findViewById(R.id.checkbox);
        return checkBoxlayout.getVisibility() == View.VISIBLE && checkBox.isChecked();
    }

    private void showFingerprintConfirm(String fingerprint, final SshUserInfoActivity.ResultCallback callback) {
        stateText.setText(activity.getString(R.string.requesting_fingerprint));
        final View textLayout = rootView.findViewById(R.id.messageLayout);
        flipper.setDisplayedChild(flipper.indexOfChild(textLayout));
        TextView textView = (TextView) textLayout.findViewById(R.id.message);
        // We need to do some pre-processing:
        fingerprint = fingerprint.replaceAll("\n", "\n\n");
        textView.setText(fingerprint);
        showPrompt((EditText) null);
        // Connect calls onSubmit(null) with no value; cancel calls onCancel.
        setDialogButtons(R.string.connect, R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSubmit(null);
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    /**
     * A null text hides that button and non-null text shows it. Listeners are always replaced, so
     * passing null also removes the earlier handler.
     */
    private void setDialogButtons(@Nullable Integer positiveButtonText, @Nullable Integer negativeButtonText,
                                  OnClickListener positiveClickListener, OnClickListener negativeClickListener) {
        setButtonText(DialogInterface.BUTTON_POSITIVE, positiveButtonText);
        setButtonText(DialogInterface.BUTTON_NEGATIVE, negativeButtonText);
        positiveButton.setOnClickListener(positiveClickListener);
        negativeButton.setOnClickListener(negativeClickListener);
    }

    private void setButtonText(int buttonType, Integer buttonText) {
        if (buttonText == null) {
            if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                positiveButton.setVisibility(View.GONE);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
        } else {
            if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(buttonText);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(buttonText);
            }
        }
    }

    /**
     * Replaces the log text with the given message instead of appending, scrolls to the end after
     * layout, and shows the dialog without a keyboard.
     */
    private void showLog(String message) {
        View logLayout = rootView.findViewById(R.id.log_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(logLayout));
        final ScrollView scrollView = (ScrollView) logLayout.findViewById(R.id.log_scroll_view);
        TextView textView = (TextView) logLayout.findViewById(R.id.log_text_view);
        textView.setText(message);
        textView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        showPrompt((EditText) null);
    }

    /**
     * Applies the screen security state through ScreenSecurity, using whichever field was set up
     * last as the input field.
     */
    public void setSecureState(boolean isSecure, boolean isSessionManagerStopped) {
        ScreenSecurity.applyState(activity, currentInputField, isSecure, isSessionManagerStopped);
    }
}
