/*
 * Translates 7-bit codes into display characters for a line-drawing character set. A 128-entry
 * table starts as identity, and the static block then overrides selected symbols with box-drawing
 * and other graphic characters. toGraphicChar simply indexes that table.
 */
package com.valmenex.terminal;

public class LineDrawingCharMap {

    /**
     *  Char map for drawing graphical charaters
     */
    private static final char charMap[] = new char[0x80];

    static {
        // Identity fill comes first, so any code not overridden below, such as 'A', displays
        // unchanged.
        for (char ch = 0; ch < 0x80; ch++) {
            charMap[ch] = ch;
        }
        charMap['_'] = ' ';
        charMap['b'] = '\u2409';
        charMap['c'] = '\u240C';
        charMap['d'] = '\u240D';
        charMap['e'] = '\u240A';
        charMap['h'] = '\u2424';
        charMap['i'] = '\u240B';
        charMap['}'] = '\u00A3';
        charMap['f'] = '\u00B0';
        charMap['`'] = '\u2B25';
        charMap['~'] = '\u2022';
        charMap['y'] = '\u2264';
        charMap['|'] = '\u2260';
        charMap['z'] = '\u2265';
        charMap['g'] = '\u00B1';
        charMap['{'] = '\u03C0';

        charMap['.'] = '\u25BC';
        charMap[','] = '\u25C0';
        charMap['+'] = '\u25B6';
        charMap['-'] = '\u25B2';
        charMap['h'] = '#';
        charMap['a'] = '\u2592';
        charMap['0'] = '\u2588';

        // The letters j to n, q and t to x are the DEC special graphics line and corner
        // characters; for example 'l' becomes the top-left corner and 'q' the horizontal line.
        charMap['q'] = '\u2500';
        charMap['x'] = '\u2502';
        charMap['m'] = '\u2514';
        charMap['j'] = '\u2518';
        charMap['l'] = '\u250c';
        charMap['k'] = '\u2510';
        charMap['w'] = '\u252c';
        charMap['u'] = '\u2524';
        charMap['t'] = '\u251c';
        charMap['v'] = '\u2534';
        charMap['n'] = '\u253c';
        charMap['o'] = '\u23ba';    // '-'
        charMap['p'] = '\u23bb';    // '-'
        charMap['r'] = '\u23bc';    // '-'
        charMap['s'] = '\u23bd';    // '_'
    }

    /**
     * Get graphic char from the char map
     *
     * @param ch character code
     * @return graphics character code
     */
    public static char toGraphicChar(char ch) {
        // Codes 0x80 and above have no table entry and become a space, which keeps the index
        // inside the array.
        return (ch < 0x80) ? (charMap[ch]) : ' ';
    }
}
