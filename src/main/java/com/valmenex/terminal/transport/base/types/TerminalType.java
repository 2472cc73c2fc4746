/*
 * Pairs each terminal kind with its name string; fromValue matches that string ignoring case and
 * falls back to VT100 for null or unknown names.
 */
package com.valmenex.terminal.transport.base.types;

public enum TerminalType {
    VANILLA("vanilla"),
    VT100("vt100"),
    XTERM("xterm"),
    XTERM256("xterm-256color");

    private String value;

    TerminalType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static TerminalType fromValue(String value) {
        for (TerminalType type : TerminalType.values()) {
            if (type.getValue().equalsIgnoreCase(value)) {
                return type;
            }
        }

        return TerminalType.VT100;
    }
}
