/*
 * Collects the characters of a command until ESC or BEL arrives, then splits the text on
 * semicolons and acts on the first field. That field selects titles, palette or color changes, a
 * width change, a render reset or pending text on the emulator. Any exception raised while
 * dispatching is reported rather than thrown. The buffer is emptied after each dispatch either
 * way.
 */
package com.valmenex.terminal.emulator;

import android.graphics.Color;
import com.valmenex.terminal.emulator2.TerminalEmulator;
import com.valmenex.terminal.util.report.ErrorReporter;

public final class EscapeSequenceHandler {
  private StringBuilder pendingSequence = new StringBuilder();

  /**
   * Returns 1 after ESC and 0 after BEL, both of which dispatch the buffered text. Every other
   * character is buffered and returns 3.
   */
  public int processChar(char ch, TerminalEmulator emulator) {
    switch (ch) {
      case 0x1B:
        dispatchPendingSequence(emulator);
        return 1;

      case 0x07:
        dispatchPendingSequence(emulator);
        return 0;

      default:
        pendingSequence.append(ch);
        return 3;
    }
  }

  private void dispatchPendingSequence(TerminalEmulator emulator) {
    try {
      dispatchSequence(pendingSequence.toString(), emulator);
    } catch (Exception e) {
      ErrorReporter.getInstance().getHandler().reportError(e);
    } finally {
      // Resetting in finally keeps the text of a malformed sequence out of the next one.
      pendingSequence = new StringBuilder();
    }
  }

  private void dispatchSequence(String pendingSequence, TerminalEmulator emulator) {
    String[] sequence = pendingSequence.split(";");

    switch (sequence[0]) {
      case "0":
        // The whole text, including the leading "0;", is passed on rather than only the title
        // field.
        emulator.setTitles(pendingSequence);
        break;
      case "1":
        emulator.setWindowTitle(pendingSequence);
        break;
      case "2":
        emulator.setIconTitle(pendingSequence);
        break;
      case "3":
        // not handled
        break;
      case "4":
      case "5":
        // A missing field or a non-numeric index throws here; dispatchPendingSequence catches the
        // exception and reports it.
        emulator.resizeRender(Integer.parseInt(sequence[1]), parseColor(sequence[2]));
        break;
      case "6":
        emulator.resizeRenderWidth(Integer.parseInt(sequence[1]));
        break;
      case "10":
        emulator.resizeRender(-2, parseColor(sequence[1]));
        break;
      case "11":
        emulator.resizeRender(-1, parseColor(sequence[1]));
        break;
      case "12":
        emulator.resizeRender(-3, parseColor(sequence[1]));
        break;
      case "R":
        emulator.resetRenderState();
        break;
      case "SEC":
        emulator.setPendingText(sequence[1]);
    }
  }

  private static int parseColor(String colorStr) {
    // "rgb:ff/00/80" becomes "#ff0080" before Color.parseColor, which throws
    // IllegalArgumentException on text it cannot read.
    if (colorStr.startsWith("rgb:")) {
      colorStr = colorStr.substring("rgb:".length());
    }

    return Color.parseColor("#" + colorStr.replaceAll("/", ""));
  }

}
