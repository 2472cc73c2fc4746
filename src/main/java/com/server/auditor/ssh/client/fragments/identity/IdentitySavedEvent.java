/*
 * Carries an identity that the editor's save posts on the event bus.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.models.Identity;

public final class IdentitySavedEvent {
    public final Identity identity;

    public IdentitySavedEvent(Identity identity) {
        this.identity = identity;
    }
}
