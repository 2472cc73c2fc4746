package com.valmenex.terminal.transport.ssh.core.types;

/**
 * SSH transport compression setting. The value is what the settings store
 * ("compression_level_new"), the level is the zlib level handed to JSch (0 = no compression).
 */
public enum CompressionMode {
    Disabled(0, 0),
    Fast(1, 1),
    /**
     * value is what the settings store and level is the zlib level: Default stores 2 and
     * compresses at level 6.
     */
    Default(2, 6),
    Best(3, 9);

    private final int value;
    private final int level;

    CompressionMode(int value, int level) {
        this.value = value;
        this.level = level;
    }

    /**
     * @param value the stored setting value
     * @return the matching mode, {@link #Disabled} for an unknown value
     */
    public static CompressionMode fromLevel(int value) {
        for (CompressionMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        // An unknown stored value turns compression off instead of failing.
        return Disabled;
    }

    public static int getValue(CompressionMode mode) {
        return mode.value;
    }

    public static int toLevel(CompressionMode mode) {
        return mode.level;
    }
}
