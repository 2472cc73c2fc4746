/*
 * Holds one label string, set only by the constructor and returned unchanged by getLabel.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.keys;

public class KeyLabel {
    private String label;

    public KeyLabel(String labl) {
        this.label = labl;
    }

    public String getLabel() {
        return label;
    }
}
