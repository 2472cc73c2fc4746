/*
 * Bridges a session's authentication callbacks to a prompt shown elsewhere and carries the answers
 * back. Each handle* override clears the cancelled flag, remembers the SessionListener to resume,
 * and asks SessionFactory.showPrompt to display a dialog for an action string. The dialog answers
 * with numeric result codes through InfoReceiver. Those codes write the entered secret into the
 * SessionState fields, open or close the waiting listener, or pass selections and cancellation to
 * the ResultListener given at construction. Call setListener before notifySuccess, because success
 * goes to whichever ConnectListener is set at that moment.
 */
package com.server.auditor.ssh.client.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.transport.ssh.core.listeners.SessionListener;
import com.valmenex.terminal.transport.ssh.session.SessionState;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class SshUserInfo extends SessionState {

    /**
     * Weak, so this object does not keep the Context from being garbage collected; getContext and
     * handleOutput may therefore see null.
     */
    private final WeakReference<Context> contextRef;

    private Connection connection;

    private int sessionId;

    private SessionFactory transport;

    private InfoReceiver infoReceiver;

    private ConnectListener connectListener;
    private boolean terminalSession;
    private boolean showLogs;

    public interface ConnectListener {
        void onConnected();
    }

    public interface ResultListener {
        void onCanceled();

        void onIdentitySelected(Identity selectedIdentity);

        void onConnectionTypeSelected(ConnectionType type, boolean mosh);

        void onAborted();
    }

    public SshUserInfo(Context ctx, Connection connection, SessionFactory transport, ResultListener resultListener, int id) {
        // Shorter form for a connection that is neither a terminal session nor showing logs.
        this(ctx, connection, transport, resultListener, id, false, false);
    }

    public SshUserInfo(Context ctx, Connection connection, SessionFactory transport, ResultListener resultListener, int id, boolean isTerminalSession, boolean isShowLogs) {
        this.contextRef = new WeakReference<>(ctx);
        this.connection = connection;
        this.sessionId = id;
        this.infoReceiver = new InfoReceiver(this, resultListener);
        this.transport = transport;
        this.terminalSession = isTerminalSession;
        this.showLogs = isShowLogs;
    }

    private boolean submitRequest(String action, String message) {
        // Returns showPrompt's result; notifySuccess treats false as no dialog having been shown.
        return this.transport.showPrompt(new SessionFactory.PromptRequest(action, message, terminalSession, showLogs, this));
    }

    public void setListener(ConnectListener listener) {
        this.connectListener = listener;
        // Stored here for notifySuccess and in the receiver for result code 7.
        this.infoReceiver.setConnectListener(listener);
    }

    @Override
    public void handlePrefix(String msg, SessionListener acceptor) {
        super.setCancelled(false);
        // Only the most recent acceptor is kept, so a second request before the first is answered
        // sends codes 1 and 2 to the newer listener.
        infoReceiver.addAcceptor(acceptor);
        submitRequest("action_prompt_password", msg);
    }

    @Override
    public void handleSuffix(String hint, SessionListener acceptor) {
        super.setCancelled(false);
        infoReceiver.addAcceptor(acceptor);
        submitRequest("action_prompt_passphrase", hint);
    }

    @Override
    protected void handleCommand(String msg, SessionListener acceptor) {
        super.setCancelled(false);
        infoReceiver.addAcceptor(acceptor);
        submitRequest("action_prompt_keyboard_interactive", msg);
    }

    @Override
    public void handleInput(String msg, SessionListener acceptor) {
        super.setCancelled(false);
        infoReceiver.addAcceptor(acceptor);
        submitRequest("action_prompt_yes_no", msg);
    }

    public Context getContext() {
        return contextRef.get();
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Shows the message as a short toast while the Context is still alive; otherwise the message
     * is dropped.
     */
    @Override
    public void handleOutput(final String msg) {
        Context ctx = contextRef.get();
        if (ctx != null) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public InfoReceiver getInfoReceiver() {
        return infoReceiver;
    }

    public void reportFailure(@Nullable final String message) {
        // Nothing is shown once the state is closed, which result codes 2 and 9 set.
        if (!isClosed()) {
            submitRequest("action_failed", message);
        }
    }

    public int getSessionId() {
        return sessionId;
    }

    public void showConnectionLogs() {
        submitRequest("show_connection_logs", (String) null);
    }

    public void promptConnectionType() {
        submitRequest("action_prompt_connection_type", (String) null);
    }

    public void promptUsername() {
        String alias = connection.getAlias();
        // The prompt names the connection by its alias, or by its host when the alias is null or
        // empty.
        submitRequest("action_prompt_username",
                TextUtils.isEmpty(alias) ? connection.getHost() : alias);
    }

    public void notifySuccess() {
        // When showPrompt returns false the listener is told directly; otherwise it hears later
        // through result code 7.
        if (!submitRequest("action_success", "") && connectListener != null) {
            connectListener.onConnected();
        }
    }

    public void disconnectTransport() {
        transport.disconnect();
    }

    @SuppressLint("ParcelCreator")
    @SuppressWarnings("ParcelClassLoader")
    final class InfoReceiver extends ResultReceiver {

        private SessionState mParent;

        private SessionListener mAcceptor;
        private ConnectListener mConnectListener;
        private ResultListener mResultListener;

        public InfoReceiver(SessionState parent, ResultListener resultListener) {
            // A main-looper handler makes onReceiveResult, and the listeners it calls, run on the
            // UI thread.
            super(new Handler(Looper.getMainLooper()));
            mParent = parent;
            mResultListener = resultListener;
        }

        public void addAcceptor(SessionListener acceptor) {
            mAcceptor = acceptor;
        }

        @Override
        protected void onReceiveResult(final int resultCode, Bundle resultData) {
            // Only the keys are logged so that passwords and passphrases stay out of the log
            Timber.d("onReceiveResult() called with: resultCode = [%d], resultData = [%s]; %s",
                    resultCode, resultData != null ? resultData.keySet() : null, connection.toString());
            switch (resultCode) {
                // opened
                case 1: {
                    // Resumes the waiting SessionListener; the activity sends codes 3, 4 or 8
                    // first, so the answer is already stored.
                    mAcceptor.onOpen();
                    break;
                }
                // closed
                case 2: {
                    // All three stored answers are cleared before the state is marked closed, so
                    // no entered secret remains in it.
                    mParent.setCommand(null);
                    mParent.setPrefix((String) null);
                    mParent.setSuffix(null);
                    mParent.setClosed(true);
                    mAcceptor.onClose();
                    break;
                }
                // password entered
                case 3: {
                    // The password goes to the suffix field and the passphrase below to the prefix
                    // field; these bundle keys must match the ones the activity writes.
                    mParent.setSuffix(resultData.getString("password"));
                    break;
                }
                // passphrase entered
                case 4: {
                    mParent.setPrefix(resultData.getString("passphrase"));
                    break;
                }
                // identity selected
                case 5: {
                    Identity identity = resultData.getParcelable("identity");
                    mResultListener.onIdentitySelected(identity);
                    break;
                }
                // canceled
                case 6: {
                    mResultListener.onCanceled();
                    break;
                }
                // connected: release the prompt and notify the listener
                case 7: {
                    disconnectTransport();
                    if (mConnectListener != null) {
                        mConnectListener.onConnected();
                    }
                    break;
                }
                case 8:
                    // Keyboard-interactive answers arrive under the same "password" key but are
                    // stored as the command.
                    mParent.setCommand(resultData.getString("password"));
                    break;
                case 9: {
                    // Unlike code 2, the acceptor is not told; the ResultListener gets onAborted
                    // and the transport is disconnected.
                    mParent.setClosed(true);
                    mParent.setCommand(null);
                    mParent.setPrefix((String) null);
                    mParent.setSuffix(null);
                    mResultListener.onAborted();
                    disconnectTransport();
                    break;
                }
                case 10: {
                    String selectedType = resultData.getString("connection_type");
                    boolean mosh = resultData.getBoolean("use_mosh", false);
                    // Any value other than "telnet", including null, leaves ssh, and use_mosh
                    // defaults to false. For example, "telnet" with use_mosh true yields telnet
                    // and true.
                    ConnectionType type = ConnectionType.ssh;
                    if (ConnectionType.telnet.name().equals(selectedType)) {
                        type = ConnectionType.telnet;
                    } else if (ConnectionType.ssh.name().equals(selectedType)) {
                        type = ConnectionType.ssh;
                    }
                    mResultListener.onConnectionTypeSelected(type, mosh);
                }
            }
        }

        public void setConnectListener(ConnectListener listener) {
            mConnectListener = listener;
        }
    }
}
