/*
 * Callbacks for a typed key and for holding or releasing a modifier key.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier;

public interface KeyInputListener {
    void onKeyInput(String key);
    void onKeyHold(String modifier);
    void onKeyRelease(String modifier);
}
