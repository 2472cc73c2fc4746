package com.valmenex.terminal.attr;

/**
 * A named terminal color scheme: default background, foreground, bold and cursor colors
 * and the 256-color palette whose first 16 entries come from the scheme.
 * <p>
 * Color indexes below zero name the default colors, as the OSC sequences do:
 * -1 background, -2 foreground, -3 cursor.
 */
public class ColorScheme implements Cloneable {
    private static final int INDEX_BACKGROUND = -1;
    private static final int INDEX_FOREGROUND = -2;
    private static final int INDEX_CURSOR = -3;

    private static final int PALETTE_SIZE = 256;

    private final String name;
    private int backgroundColor;
    private int selectionColor;
    private int cursorColor;
    private int foregroundColor;
    private int boldColor;
    /**
     * Indexes 0..15 come from the constructor, 16..231 are the color cube and 232..255 the gray
     * ramp.
     */
    private int[] palette = new int[PALETTE_SIZE];

    /**
     * The 16 ANSI colors come in pairs, each normal color followed by its bright one:
     * black, bright black, red, bright red, ... white, bright white.
     */
    public ColorScheme(String name, int backgroundColor, int selectionColor, int cursorColor,
                       int black, int brightBlack, int red, int brightRed,
                       int green, int brightGreen, int yellow, int brightYellow,
                       int blue, int brightBlue, int magenta, int brightMagenta,
                       int cyan, int brightCyan, int white, int brightWhite,
                       int foregroundColor, int boldColor) {
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.selectionColor = selectionColor;
        this.cursorColor = cursorColor;
        this.foregroundColor = foregroundColor;
        this.boldColor = boldColor;

        // Reorders the constructor's normal/bright pairs into palette order: 0..7 normal, 8..15
        // bright.
        int[] ansi = {black, red, green, yellow, blue, magenta, cyan, white,
                brightBlack, brightRed, brightGreen, brightYellow, brightBlue, brightMagenta, brightCyan, brightWhite};
        System.arraycopy(ansi, 0, palette, 0, ansi.length);

        // 6x6x6 color cube
        int[] levels = {0x00, 0x5f, 0x87, 0xaf, 0xd7, 0xff};
        int index = 16;
        for (int r = 0; r < 6; r++) {
            for (int g = 0; g < 6; g++) {
                for (int b = 0; b < 6; b++) {
                    // Index = 16 + 36r + 6g + b. For example, r=1, g=2, b=3 gives index 67 and
                    // color 0xff5f87af.
                    palette[index++] = 0xff000000 | (levels[r] << 16) | (levels[g] << 8) | levels[b];
                }
            }
        }
        // grayscale ramp
        for (int i = 0; i < 24; i++) {
            // Levels 8, 18, ... 238 fill indexes 232..255.
            int level = 8 + i * 10;
            palette[index++] = 0xff000000 | (level << 16) | (level << 8) | level;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The scheme is identified by its name; {@link ColorSchemes#findScheme(String)} takes it back.
     */
    public String getId() {
        return name;
    }

    public ColorScheme copy() throws CloneNotSupportedException {
        // clone() is shallow, so the palette array is cloned too. Otherwise a color changed on the
        // copy would also change this scheme.
        ColorScheme copy = (ColorScheme) clone();
        copy.palette = palette.clone();
        return copy;
    }

    /**
     * @param index palette index 0..255, or -1 background, -2 foreground, -3 cursor
     */
    public int getColor(int index) {
        switch (index) {
            case INDEX_BACKGROUND:
                return backgroundColor;
            case INDEX_FOREGROUND:
                return foregroundColor;
            case INDEX_CURSOR:
                return cursorColor;
            default:
                // Any other index outside 0..255, e.g. -4, throws ArrayIndexOutOfBoundsException.
                return palette[index];
        }
    }

    /**
     * Default value of a color, as {@link #getColor(int)} gives it on an unchanged scheme.
     */
    public int heightForWidth(int index) {
        return getColor(index);
    }

    /**
     * Changes one color (OSC 4/10/11/12).
     *
     * @param index palette index 0..255, or -1 background, -2 foreground, -3 cursor
     * @param color the new ARGB color
     */
    public void setSize(int index, int color) {
        switch (index) {
            case INDEX_BACKGROUND:
                backgroundColor = color;
                break;
            case INDEX_FOREGROUND:
                foregroundColor = color;
                break;
            case INDEX_CURSOR:
                cursorColor = color;
                break;
            default:
                // Only this scheme changes; use copy() first to keep the original colors.
                palette[index] = color;
        }
    }

    /**
     * @param index palette index of a cell's foreground, -1 for the default color
     * @param bold  whether the cell is bold: the 8 basic colors turn bright
     */
    public int getForegroundColor(int index, boolean bold) {
        // Any negative index means the default foreground, with boldColor used when bold.
        if (index < 0) {
            return getDefaultForegroundColor(bold);
        }
        // A bold basic color uses its bright twin: index 1 bold gives palette[9]. Indexes 8 and up
        // are not changed by bold.
        if (bold && index < 8) {
            return palette[index + 8];
        }
        return palette[index];
    }

    /**
     * @param index palette index of a cell's background, -1 for the default color
     */
    public int getBackgroundColor(int index) {
        // Any negative index means the default background.
        if (index < 0) {
            return backgroundColor;
        }
        return palette[index];
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getDefaultForegroundColor(boolean bold) {
        return bold ? boldColor : foregroundColor;
    }

    public int getDefaultBackgroundColor() {
        return backgroundColor;
    }

    public int getCursorColor() {
        return cursorColor;
    }
}
