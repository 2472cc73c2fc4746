/*
 * Callbacks for when a selection action mode starts and when it finishes.
 */
package com.server.auditor.ssh.client.fragments.snippets;

public interface ActionModeListener {

    void onActionModeStarted();
    void onActionModeFinished();
}
