package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * Tag of a key view in the keyboard popups: its place in the popup and the key it sends.
 */
public class KeyTag {
    /**
     * Position is the key view's place in its popup. Key is the stored key name.
     */
    private final int position;
    private final String key;

    public KeyTag(int position, String key) {
        this.position = position;
        this.key = key;
    }

    public int getPosition() {
        return position;
    }

    public String getKey() {
        return key;
    }
}
