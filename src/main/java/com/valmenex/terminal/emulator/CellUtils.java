/*
 * Packs one terminal cell into a long and reads it back. Bits 0–15 hold the UTF-16 char, bits
 * 16–23 the foreground color and bits 24–31 the background color. Bits 32–41 hold one flag per
 * text attribute, and bits 42–43 record whether each color was set explicitly. Every setter
 * returns a new long with only its own field replaced, so calls can be chained on one value.
 * columnWidth stands apart and tells how many screen columns a code point occupies.
 */
package com.valmenex.terminal.emulator;

import android.os.Build;
import android.text.AndroidCharacter;

public final class CellUtils {
  private static final long CHAR_MASK = 0x000000000000FFFFL;

  private static final long COLOR_VALUE_MASK = 0xFFL;
  private static final long FG_COLOR_MASK = 0x0000000000FF0000L;
  private static final long BG_COLOR_MASK = 0x00000000FF000000L;

  private static final long BOLD_MASK = 1L << 32;
  private static final long HIGHLIGHT_MASK = 1L << 33;
  private static final long UNDERLINE_MASK = 1L << 34;
  private static final long BLINK_MASK = 1L << 35;
  private static final long INVERSE_MASK = 1L << 36;
  private static final long INVISIBLE_MASK = 1L << 37;
  private static final long STRIKE_MASK = 1L << 38;
  private static final long PROTECTED_MASK = 1L << 39;
  private static final long ITALIC_MASK = 1L << 40;
  private static final long DOUBLE_WIDTH_MASK = 1L << 41;

  // Set when an explicit foreground or background color is stored in the cell
  private static final long FG_SET_MASK = 1L << 42;
  private static final long BG_SET_MASK = 1L << 43;

  /**
   * Passing -1 to a color setter clears both that color's bits and its set bit, so the cell falls
   * back to the default color.
   */
  private static final int COLOR_DEFAULT = -1;

  public static long withChar(long cell, char c) {
    return (cell & ~CHAR_MASK) | c;
  }

  public static char getCharValue(long cell) {
    return (char) (cell & CHAR_MASK);
  }

  /**
   * Only the low 8 bits of the color are kept: withForeground(cell, 300) stores 300 & 0xFF = 44
   * and sets FG_SET_MASK.
   */
  public static long withForeground(long cell, int fg) {
    return (cell & ~(FG_COLOR_MASK | FG_SET_MASK))
            | (fg == COLOR_DEFAULT ? 0L : ((((long) fg & COLOR_VALUE_MASK) << 16) | FG_SET_MASK));
  }

  public static long withBackground(long cell, int bg) {
    return (cell & ~(BG_COLOR_MASK | BG_SET_MASK))
            | (bg == COLOR_DEFAULT ? 0L : ((((long) bg & COLOR_VALUE_MASK) << 24) | BG_SET_MASK));
  }

  public static int getForeground(long cell) {
    // An unset color reads as 0 + 0 - 1 = -1, which equals COLOR_DEFAULT. A set color reads back
    // unchanged: a stored 7 with its set bit gives 7 + 1 - 1 = 7. This relies on the setters
    // leaving the color bits zero whenever they clear the set bit.
    return ((int) ((cell >>> 16) & COLOR_VALUE_MASK)) + ((FG_SET_MASK & cell) != 0 ? 1 : 0) - 1;
  }

  public static int getBackground(long cell) {
    return ((int) ((cell >>> 24) & COLOR_VALUE_MASK)) + ((BG_SET_MASK & cell) != 0 ? 1 : 0) - 1;
  }

  public static long packAttributes(long cell, int foreground, int background, boolean bold, boolean highlight,
                                     boolean underline, boolean blink, boolean inverse, boolean invisible, boolean strike,
                                     boolean protect, boolean italic) {
    // Starts from the character bits alone, so every earlier color and flag is dropped first, the
    // wide flag included. There is no parameter to restore the wide flag.
    long result = withBackground(withForeground(cell & CHAR_MASK, foreground), background);

    if (bold) result |= BOLD_MASK;
    if (highlight) result |= HIGHLIGHT_MASK;
    if (underline) result |= UNDERLINE_MASK;
    if (blink) result |= BLINK_MASK;
    if (inverse) result |= INVERSE_MASK;
    if (invisible) result |= INVISIBLE_MASK;
    if (strike) result |= STRIKE_MASK;
    if (protect) result |= PROTECTED_MASK;
    if (italic) result |= ITALIC_MASK;

    return result;
  }

  public static long setBold(long cell, boolean bold) {
    return (cell & ~BOLD_MASK) | (bold ? BOLD_MASK : 0);
  }

  public static boolean isBold(long cell) {
    return (cell & BOLD_MASK) != 0;
  }

  public static long setUnderline(long cell, boolean underline) {
    return (cell & ~UNDERLINE_MASK) | (underline ? UNDERLINE_MASK : 0);
  }

  public static boolean isUnderline(long cell) {
    return (cell & UNDERLINE_MASK) != 0;
  }

  public static long setBlink(long cell, boolean blink) {
    return (cell & ~BLINK_MASK) | (blink ? BLINK_MASK : 0);
  }

  public static boolean isBlink(long cell) {
    return (cell & BLINK_MASK) != 0;
  }

  public static long setHidden(long cell, boolean hidden) {
    return (cell & ~INVISIBLE_MASK) | (hidden ? INVISIBLE_MASK : 0);
  }

  public static boolean isHidden(long cell) {
    return (cell & INVISIBLE_MASK) != 0;
  }

  public static long setItalic(long cell, boolean italic) {
    return (cell & ~ITALIC_MASK) | (italic ? ITALIC_MASK : 0);
  }

  public static boolean isItalic(long cell) {
    return (cell & ITALIC_MASK) != 0;
  }

  public static long setStrike(long cell, boolean strike) {
    return (cell & ~STRIKE_MASK) | (strike ? STRIKE_MASK : 0);
  }

  public static boolean isStrike(long cell) {
    return (cell & STRIKE_MASK) != 0;
  }

  public static long setProtected(long cell, boolean protect) {
    return (cell & ~PROTECTED_MASK) | (protect ? PROTECTED_MASK : 0);
  }

  public static boolean isProtected(long cell) {
    return (cell & PROTECTED_MASK) != 0;
  }

  public static long setInverse(long cell, boolean inverse) {
    return (cell & ~INVERSE_MASK) | (inverse ? INVERSE_MASK : 0);
  }

  public static boolean isInverse(long cell) {
    return (cell & INVERSE_MASK) != 0;
  }

  public static long setWide(long cell, boolean wide) {
    return (cell & ~DOUBLE_WIDTH_MASK) | (wide ? DOUBLE_WIDTH_MASK : 0);
  }

  public static boolean isWide(long cell) {
    return (cell & DOUBLE_WIDTH_MASK) != 0;
  }

  public static int columnWidth(int codePoint) {
    // Printable ASCII 32..126 is one column and skips the Unicode lookups below.
    if (codePoint > 31 && codePoint < 127) {
      return 1;
    }

    // ESC is checked before the category switch, which would otherwise give it width 0 as a
    // control character.
    if (codePoint == 27) {
      return 1;
    }

    // Combining and enclosing marks, controls and format characters occupy no column of their own.
    switch (Character.getType(codePoint)) {
      case Character.NON_SPACING_MARK:
      case Character.ENCLOSING_MARK:
      case Character.CONTROL:
      case Character.FORMAT:
        return 0;

      default:
        break;
    }

    if ((codePoint >= 0x1160 && codePoint <= 0x11FF) // Hangul Jamo vowels and final consonants
            || (codePoint >= 0xD7B0 && codePoint <= 0xD7FF))
    { // Hangul Jamo Extended-B
      // Hangul Jamo vowels and final consonants count 0 columns from API 16 on and 2 columns on
      // older releases.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 0 : 2;
    }

    // BMP code points use the platform East Asian width table. Wide and full-width classes take
    // two columns, and every other class falls through to 1.
    if (Character.charCount(codePoint) == 1) {
      switch (AndroidCharacter.getEastAsianWidth((char) codePoint)) {
        case AndroidCharacter.EAST_ASIAN_WIDTH_WIDE:
        case AndroidCharacter.EAST_ASIAN_WIDTH_FULL_WIDTH:
          return 2;

        default:
          break;
      }
    }
    else {
      // Supplementary planes 2 and 3 hold wide ideographs
      switch ((codePoint >> 16) & 0xF) {
        case 2:
        case 3:
          return 2;

        default:
          break;
      }
    }

    return 1;

  }
}
