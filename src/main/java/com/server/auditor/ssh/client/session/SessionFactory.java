package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Carries the prompts of connecting sessions (passwords, passphrases, host keys, failures...) to the
 * connection dialog, {@link SshUserInfoActivity}, which answers through the prompt's {@link SshUserInfo}.
 */
public class SessionFactory {

    /**
     * A success prompt only reaches a dialog that is already open for the same session.
     */
    private static final String ACTION_SUCCESS = "action_success";

    /** Id of the session whose prompts the open connection dialog shows (null: none), so that its end is shown there. */
    private Integer promptOwner;

    /** Prompts of other sessions, shown in turn once the dialog is closed. */
    private final List<PromptRequest> waiting = new ArrayList<>();

    /**
     * Opens the connection dialog for the request.
     *
     * @return false when the dialog is not shown: there is no context left, or the request only reports
     * success while no dialog is open for its session
     */
    public synchronized boolean showPrompt(PromptRequest request) {
        SshUserInfo userInfo = request.userInfo;
        Context context = userInfo.getContext();
        if (context == null) {
            return false;
        }
        // Reports success only to the session that owns the open dialog; otherwise nothing is
        // shown and false is returned.
        if (ACTION_SUCCESS.equals(request.action) && (promptOwner == null || promptOwner != userInfo.getSessionId())) {
            return false;
        }
        // Another session owns the dialog, so the request is queued and counted as handled.
        if (promptOwner != null && promptOwner != userInfo.getSessionId()) {
            waiting.add(request);
            return true;
        }

        Bundle extras = new Bundle();
        extras.putString("message", request.message);
        extras.putBoolean("isTerminalSession", request.terminalSession);
        extras.putBoolean("isShowLogs", request.showLogs);
        extras.putParcelable("extra_host_id", userInfo.getConnection());
        extras.putInt("extra_session_id", userInfo.getSessionId());
        extras.putParcelable("handler", userInfo.getInfoReceiver());
        extras.putParcelable("chaining_host", userInfo.getHostModel());

        SshUserInfoActivity.fallbackInfo = new DialogInfo(userInfo.getConnection(), userInfo.getSessionId(),
                userInfo.getHostModel(), request.action, request.message, request.terminalSession,
                request.showLogs, userInfo.getInfoReceiver());

        // NEW_TASK is needed because the context need not be an activity. SINGLE_TOP passes a
        // further prompt of the same session to the dialog already on top, instead of stacking a
        // second one.
        Intent intent = new Intent(context, SshUserInfoActivity.class);
        intent.setAction(request.action);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);

        // Set only after the start request, and never when there is no context, so a failed
        // request leaves the dialog free.
        promptOwner = userInfo.getSessionId();
        return true;
    }

    /**
     * The connection dialog has been closed.
     */
    public synchronized void disconnect() {
        // Cleared first, so that the first queued request below opens the dialog and claims it.
        // The next requests of that session then go to the same dialog rather than back into the
        // queue.
        promptOwner = null;
        // the next waiting session gets the dialog, with all it asked for meanwhile
        Integer next = waiting.isEmpty() ? null : waiting.get(0).userInfo.getSessionId();
        for (Iterator<PromptRequest> it = waiting.iterator(); it.hasNext(); ) {
            PromptRequest request = it.next();
            // Requests of other sessions stay queued, in their order, for the next close.
            if (next == request.userInfo.getSessionId()) {
                it.remove();
                showPrompt(request);
            }
        }
    }

    public static class PromptRequest {
        final String action;
        final String message;
        final boolean terminalSession;
        final boolean showLogs;
        final SshUserInfo userInfo;

        public PromptRequest(String action, String message, boolean terminalSession, boolean showLogs,
                             SshUserInfo userInfo) {
            this.action = action;
            this.message = message;
            this.terminalSession = terminalSession;
            this.showLogs = showLogs;
            this.userInfo = userInfo;
        }
    }
}
