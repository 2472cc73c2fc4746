/*
 * Dialog-style activity that shows one prompt at a time for a connection attempt and answers
 * through the ResultReceiver found in the intent, using the numeric codes SshUserInfo.InfoReceiver
 * handles. Each new intent is parsed into a DialogInfo whose action picks the dialog: connection
 * type, username, password, passphrase, keyboard-interactive, yes/no, failure, success or log
 * display. After an answer the activity usually stays open showing connection logs, which arrive
 * as SessionToken events on the EventBus. It stays until a later intent replaces the prompt or
 * finishWithResult closes it.
 */
package com.server.auditor.ssh.client.session;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.state.SessionToken;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import org.greenrobot.eventbus.Subscribe;

public class SshUserInfoActivity extends AppCompatActivity {

    /**
     * Used in place of the parsed info when the intent carries no connection.
     */
    public static DialogInfo fallbackInfo;

    private SshUserInfoViewManager viewManager;

    private DialogInfo dialogInfo;

    /**
     * Time of connect dialog shown
     */
    private long startTime;

    public SshUserInfoActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViewManager();

        handleIntent(getIntent());
        // Registered after the first intent is handled and unregistered in onDestroy, so log
        // events arrive for the activity's whole life.
        EventBusProvider.getEventBus().register(this);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is already running, a bring-to-front intent only raises the window. If
        // the activity is created with that action, handleIntent finishes it instead.
        if (!"action_simply_bring_to_front".equals(intent.getAction())) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Zero animations let each new prompt appear in place without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusProvider.getEventBus().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void setupViewManager() {
        viewManager = new SshUserInfoViewManager(this, getLayoutInflater());
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            Crashlytics.logException(new NullPointerException("Intent can't be null."));
            return;
        }

        if ("action_simply_bring_to_front".equals(intent.getAction())) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Crashlytics.logException(new NullPointerException("Bundle can't be null. Action = " + getIntent().getAction()));
            return;
        }

        String action = intent.getAction();
        // Missing extras get defaults: an empty message, both flags false and session id -1.
        String message = bundle.getString("message", "");
        boolean isTerminalSession = bundle.getBoolean("isTerminalSession", false);
        boolean isShowLogs = bundle.getBoolean("isShowLogs", false);
        Connection connection = bundle.getParcelable("extra_host_id");
        int sessionId = bundle.getInt("extra_session_id", -1);
        ResultReceiver receiver = bundle.getParcelable("handler");
        HostAppModel chainingHost = bundle.getParcelable("chaining_host");

        dialogInfo = new DialogInfo(connection, sessionId, chainingHost, action, message, isTerminalSession, isShowLogs, receiver);
        if (connection == null) {
            Crashlytics
                    .logException(new NullPointerException(
                            "Bundle in SshUserInfo is corrupted; \n" +
                                    "Bundle = " + bundle + "\n " +
                                    "DialogInfo = " + dialogInfo));
            // fallbackInfo replaces the whole info, including the receiver, not just the
            // connection.
            dialogInfo = fallbackInfo;
        }
        viewManager.setDialogInfo(dialogInfo);

        if ("show_connection_logs".equals(dialogInfo.action)) {
            showLogsDialog();
        } else if ("action_success".equals(dialogInfo.action)) {
            viewManager.showConnected();
            // Success is shown for one second; then finishWithResult(false) sends code 7, so the
            // session's ConnectListener runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishWithResult(false);
                }
            }, 1000);
        } else {
            int delay = 0;
            // Delay the prompt while the log is visible
            if (viewManager.isLogVisible()) {
                delay = 2000;
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity began finishing during the delay, code 9 makes the session
                    // abort rather than wait for an answer that will not come.
                    if (isFinishing()) {
                        dialogInfo.receiver.send(9, null);
                        return;
                    }
                    // An action not matched here shows no dialog.
                    if ("action_prompt_connection_type".equals(dialogInfo.action)) {
                        showConnectionTypePrompt();
                    } else if ("action_prompt_username".equals(dialogInfo.action)) {
                        showUsernamePrompt();
                    } else if ("action_prompt_password".equals(dialogInfo.action)) {
                        showPasswordPrompt();
                    } else if ("action_prompt_passphrase".equals(dialogInfo.action)) {
                        showPassphrasePrompt();
                    } else if ("action_prompt_keyboard_interactive".equals(dialogInfo.action)) {
                        showKeyboardInteractivePrompt();
                    } else if ("action_prompt_yes_no".equals(dialogInfo.action)) {
                        showYesNoPrompt();
                    } else if ("action_failed".equals(dialogInfo.action)) {
                        showFailedPrompt();
                    }
                }
            }, delay);
        }
    }

    private void showConnectionTypePrompt() {
        View.OnClickListener callback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                viewManager.disableCancel();
                // The mosh choice keeps type ssh and adds use_mosh true; the other two choices set
                // only the type. For example, tapping telnet sends connection_type "telnet" with
                // no use_mosh key, which the receiver reads as false.
                ConnectionType type = ConnectionType.ssh;
                switch (v.getId()) {
                    case R.id.mosh_layout:
                        bundle.putBoolean("use_mosh", true);
                        break;
                    case R.id.ssh_layout:
                        type = ConnectionType.ssh;
                        break;
                    case R.id.telnet_layout:
                        type = ConnectionType.telnet;
                        break;
                }
                bundle.putString("connection_type", type.name());
                // Code 10 reports the choice, then the dialog switches to the log view while the
                // connection proceeds.
                dialogInfo.receiver.send(10, bundle);

                showLogsDialog();
            }
        };
        viewManager.selectConnectionType(callback);
    }

    private void showUsernamePrompt() {
        ResultCallback<Parcelable> callback = new ResultCallback<Parcelable>() {
            @Override
            public void onCancel() {
                // Cancelling the username prompt finishes with code 9 without sending code 2
                // first, unlike the credential prompts.
                finishWithResult(true);
            }

            @Override
            public void onSubmit(@Nullable Parcelable value) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("identity", value);
                // Code 5 hands the chosen identity, possibly null, to the ResultListener's
                // onIdentitySelected.
                dialogInfo.receiver.send(5, bundle);

                showLogsDialog();
            }
        };
        viewManager.requestUsername(callback);
    }

    private void showPasswordPrompt() {
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onCancel() {
                // Code 2 first clears the stored answers and closes the waiting listener;
                // finishWithResult then sends code 9 as well.
                dialogInfo.receiver.send(2, null);
                finishWithResult(true);
            }

            @Override
            public void onSubmit(@Nullable String value) {
                Bundle bundle = new Bundle();
                bundle.putString("password", value);
                // Order matters: code 3 stores the password before code 1 resumes the listener
                // that reads it.
                dialogInfo.receiver.send(3, bundle);
                dialogInfo.receiver.send(1, null);
                showLogsDialog();
            }
        };
        viewManager.requestPassword(callback);
    }

    private void showPassphrasePrompt() {
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onCancel() {
                dialogInfo.receiver.send(2, null);
                finishWithResult(true);
            }

            @Override
            public void onSubmit(@Nullable String value) {
                Bundle bundle = new Bundle();
                bundle.putString("passphrase", value);
                // Same pattern as the password: code 4 stores the passphrase in the prefix field,
                // then code 1 resumes.
                dialogInfo.receiver.send(4, bundle);
                dialogInfo.receiver.send(1, null);
                showLogsDialog();
            }
        };
        viewManager.requestPassphrase(callback);
    }

    private void showKeyboardInteractivePrompt() {
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onCancel() {
                dialogInfo.receiver.send(2, null);
                finishWithResult(true);
            }

            @Override
            public void onSubmit(@Nullable String value) {
                Bundle bundle = new Bundle();
                bundle.putString("password", value);
                // Code 8 stores the response as the session command before code 1 resumes.
                dialogInfo.receiver.send(8, bundle);
                dialogInfo.receiver.send(1, null);
                showLogsDialog();
            }
        };
        viewManager.requestKeyboardInteractive(callback);
    }

    private void showYesNoPrompt() {
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCancel() {
                dialogInfo.receiver.send(2, null);
                finishWithResult(true);
            }

            @Override
            public void onSubmit(@Nullable Void value) {
                // A yes answer carries no data, so code 1 alone resumes the listener, while cancel
                // closes it with code 2.
                dialogInfo.receiver.send(1, null);
                showLogsDialog();
            }
        };
        viewManager.requestFingerprint(callback);
    }

    private void showCancelablePrompt() {
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCancel() {
                // Cancelling the failure dialog sends code 6 and keeps the activity open on the
                // log view; confirming finishes with code 7.
                dialogInfo.receiver.send(6, null);
                showLogsDialog();
            }

            @Override
            public void onSubmit(@Nullable Void value) {
                finishWithResult(false);
            }
        };
        viewManager.showConnectionFailed(callback);
    }

    private void showLogsDialog() {
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCancel() {
                finishWithResult(true);
            }

            @Override
            public void onSubmit(@Nullable Void value) {
            }
        };
        // With showLogs the log view is shown, otherwise the progress variant. Cancelling either
        // one finishes with code 9, and submit does nothing.
        if (dialogInfo.showLogs) {
            viewManager.showConnecting(callback);
        } else {
            viewManager.showConnectingWithProgress(callback);
        }
    }

    private void showFailedPrompt() {
        // A failure without a message closes at once with code 7 and shows no dialog.
        if (dialogInfo.message == null || dialogInfo.message.isEmpty()) {
            finishWithResult(false);
        } else {
            showCancelablePrompt();
        }
    }

    /**
     * true, passed by the prompts' and the log view's cancel callbacks, ends with code 9, which
     * closes the state, calls onAborted and disconnects. false ends with code 7, which notifies
     * the ConnectListener. The same flag goes to setSecureState together with terminalSession.
     */
    private void finishWithResult(boolean success) {
        viewManager.setSecureState(success, dialogInfo.terminalSession);
        viewManager.dismissDialog();
        finish();
        overridePendingTransition(0, 0);

        if (success) {
            dialogInfo.receiver.send(9, null);
        } else {
            dialogInfo.receiver.send(7, null);
        }
    }

    @Subscribe
    public void onUpdateConnectionLogs(SessionToken sessionToken) {
        viewManager.appendLog(sessionToken.token);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 100, RESULT_OK reveals the password and RESULT_CANCELED clears the
        // pending unlock; other result codes are ignored.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                viewManager.showUnlockedPassword();
            } else if (resultCode == RESULT_CANCELED) {
                viewManager.clearPendingUnlock();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FLAG_SECURE is set in onPause and cleared here, so the window's contents are hidden from
        // screenshots and the recents thumbnail while it is in the background.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Answer callback passed to the view manager; onSubmit receives the entered string, the chosen
     * identity, or null for Void prompts.
     */
    public interface ResultCallback<T> {
        void onCancel();

        void onSubmit(@Nullable T value);
    }
}
