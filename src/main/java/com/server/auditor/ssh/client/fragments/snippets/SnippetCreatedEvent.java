/*
 * Carries a saved snippet item over the event bus; PortKnockingEditorFragment.save posts one after
 * storing a model.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.SnippetItem;

public final class SnippetCreatedEvent {
    public final SnippetItem item;
    public SnippetCreatedEvent(SnippetItem item) { this.item = item; }
}
