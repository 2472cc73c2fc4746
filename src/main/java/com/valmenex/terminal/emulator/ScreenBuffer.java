/*
 * Holds the terminal text as a growing array of lines, each a long[] of cells packed by CellUtils,
 * together with the cursor and two offsets into that array. screenOffset marks the first line of
 * the live screen and drawOffset the first line the view draws. Most methods that take a row first
 * append blank lines until that row exists, so indexes past the end grow the buffer instead of
 * failing. lineFeed moves the cursor down, scrolls the screen offset and trims the oldest lines
 * once the scrollback limit is passed. The getters at the end copy rows out for drawing.
 */
package com.valmenex.terminal.emulator;

import com.valmenex.terminal.LineDrawingCharMap;
import com.valmenex.terminal.attr.TextAttributes;
import com.valmenex.terminal.util.report.ErrorReporter;
import java.util.Arrays;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;

public class ScreenBuffer {

  private long blankLine[];

  /**
   * The visible height of the terminal display
   */
  private int rows;

  /**
   * The visible width of the terminal display
   */
  public int columns;

  /**
   * The total number of lines in the buffer
   */
  private int scrollbackLimit;

  public int cursorColumn, cursorRow;

  private long lines[][];

  /**
   * The offset from the zero row to the first row of the drawable screen.
   */
  public int screenOffset;

  /**
   * The offset from the zero row used for drawing the current screen
   */
  private int drawOffset;

  /**
   * If true, the cursor column may reach the line width instead of stopping at the last column
   */
  private boolean autoWrap;

  /**
   * If true, then the cursor is visible to the user
   */
  private boolean cursorVisible;

  /**
   * If true, when text is written it is inserted into the current line instead of replacing it
   */
  private boolean insertMode;

  /**
   * If true the screen is in reversed state
   */
  private boolean reverseVideo;

  private boolean[] tabStops;

  private TextAttributes charset;


  public ScreenBuffer(int rows, int columns) {
    initialize(rows, columns);
  }

  private void initialize(int rows, int columns) {
    // The blank template is as long as the larger of columns and rows, so copyBlankLine can
    // usually copy a prefix of it.
    this.blankLine = newFilledLine(columns >= rows ? columns : rows, (long) ' ');

    this.charset = new TextAttributes();

    // Tab stops use a fixed 6000-entry table, so a cursor column of 6000 or more cannot be looked
    // up.
    this.tabStops = new boolean[6000];

    this.autoWrap = true;
    this.cursorVisible = false;
    this.insertMode = false;
    this.reverseVideo = false;

    this.rows = rows;
    this.columns = columns;

    this.lines = new long[this.rows][this.columns];

    // The rows allocated just above are replaced with blank-filled copies, since a fresh long[]
    // holds zeros rather than spaces.
    initLines();

    resetState();
  }

  private void initLines() {
    for (int i = 0; i < this.rows; i++) {
      this.lines[i] = copyBlankLine(this.columns);
    }
  }

  private void resetState() {
    this.screenOffset = 0;
    this.drawOffset = 0;

    this.scrollbackLimit = 1000;

    // setCursorRow may append lines, so it runs after the lines exist.
    this.setCursorRow(0);
    this.setCursorRow(0);

    for (int i = 0; i < this.tabStops.length; i++) {
      this.tabStops[i] = false;
    }

    // Default tab stop every 8 columns
    for (int i = 0; i < 6000; i += 8) {
      this.tabStops[i] = true;
    }
  }

  private long[] newFilledLine(int length, long val) {
    final long[] array = new long[length];

    Arrays.fill(array, val);

    return array;
  }

  /**
   * Cells are a bare ' ' with no attribute bits, so they read as default colors. When width
   * exceeds the template, a longer template is built and kept for later calls.
   */
  public long[] copyBlankLine(int width) {
    final long[] lineBuffer = new long[width];

    if (width <= this.blankLine.length) {
      System.arraycopy(this.blankLine, 0, lineBuffer, 0, width);
    }
    else {
      Arrays.fill(lineBuffer, (long) ' ');

      this.blankLine = new long[width];
      System.arraycopy(lineBuffer, 0, this.blankLine, 0, width);
    }

    return lineBuffer;
  }

  public long[] createDefaultLine(int length) {
    // Each cell takes the current charset flags with the strike bit replaced by reverseVideo;
    // putCharInLine and fillAttributes build their flags the same way.
    return newFilledLine(length, CellUtils.setStrike(charset.getFlags(), reverseVideo));
  }

  public long[] createAlignmentLine(int length) {
    return newFilledLine(length, (long) 'E');
  }

  public void addLine() {
    final long[] buffer = copyBlankLine(this.columns);

    // ArrayUtils.add returns a new outer array holding the old rows plus the new one, so each
    // append copies the row references.
    this.lines = ArrayUtils.add(this.lines, this.lines.length, buffer);
  }

  public void putCharInLine(long[] line, int locationInLine, char character) {
    int lineLength = line.length;

    // An empty row or a location past its end is ignored.
    if (lineLength == 0 || lineLength <= locationInLine) {
      return;
    }

    long[] buffer = line;

    if (this.columns > lineLength) {
      buffer = createDefaultLine(this.columns);
      System.arraycopy(line, 0, buffer, 0, lineLength);
    }

    long flags = CellUtils.setStrike(charset.getFlags(), reverseVideo);

    // While the charset's blink flag is set, the character is mapped through
    // LineDrawingCharMap.toGraphicChar before it is stored.
    char drawnChar = !this.charset.isBlink() ? character : LineDrawingCharMap.toGraphicChar(character);

    // Wide characters take an extra column
    if (CellUtils.columnWidth(character) > 1) {
      setCursorColumn(getCursorColumn() + 1);
    }

    // The stored cell is the flags with their character bits replaced by the drawn char.
    buffer[locationInLine] = CellUtils.withChar(flags, drawnChar);
  }

  public void insertCharInLine(long[] line, int indexInLine, char character) {
    long[] buffer = line;

    if (this.columns > line.length) {

      buffer = createDefaultLine(this.columns);
      System.arraycopy(line, 0, buffer, 0, line.length);
    }

    long flags = CellUtils.setStrike(charset.getFlags(), reverseVideo);

    if (charset.isBlink()) {
      character = LineDrawingCharMap.toGraphicChar(character);
    }

    // Shifts the cells from indexInLine onward one place right and drops the last cell. Inserting
    // X at 1 in [a,b,c] gives [a,X,b]. indexInLine must be inside the buffer or arraycopy throws.
    System.arraycopy(buffer, indexInLine, buffer, indexInLine + 1, buffer.length - indexInLine - 1);
    buffer[indexInLine] = CellUtils.withChar(flags, character);
  }

  public void insertLine(int row, long[] line) {
    // Rows below zero or past the scrollback limit are ignored, whereas insertLineAt inserts at
    // any index ArrayUtils accepts.
    if (row < 0 || row > this.getScrollbackLimit()) {
      return;
    }

    this.lines = ArrayUtils.add(this.lines, row, line);
  }

  public void insertLineAt(int lineIndex, long[] lineData) {
    this.lines = ArrayUtils.add(this.lines, lineIndex, lineData);
  }

  public void nextTabStop() {
    final int columns = this.getColumns();
    int newCursorColumn = this.cursorColumn + 1;

    // The stop table is read before the bound check. From cursor 3 with 80 columns the scan stops
    // at 8. From 75 it stops at 80, which the next line clamps to 79.
    while (!this.tabStops[newCursorColumn] && (newCursorColumn < columns)) {
      newCursorColumn++;
    }

    this.cursorColumn = newCursorColumn >= columns ? columns - 1 : newCursorColumn;
  }

  public void previousTabStop() {
    int newCursorColumn = this.cursorColumn - 1;

    if (newCursorColumn < 0) {
      newCursorColumn = 0;
    }

    // From cursor 10 the scan goes 9 then 8 and stops on the stop at 8. With no stop found it ends
    // at column 0.
    while (!this.tabStops[newCursorColumn] && (newCursorColumn > 0)) {
      newCursorColumn--;
    }

    this.cursorColumn = newCursorColumn < 0 ? 0 : newCursorColumn;
  }

  public void carriageReturn() {
    this.setCursorColumn(0);
  }

  public void backspace(boolean deleteSequence) {
    int cursorColumn = this.getCursorColumn();

    if (deleteSequence) {
      if (cursorColumn > 0) {
        // At or past the last column, which autoWrap allows, the cursor steps back two. With 80
        // columns, 80 becomes 78.
        if (cursorColumn >= this.columns) {
          cursorColumn -= 2;
        }
        else {
          cursorColumn--;
        }
      }
      else {
        cursorColumn = 0;
      }

      this.setCursorColumn(cursorColumn);
    }
    else {
      if (cursorColumn < 2) {
        return;
      }

      // This compares the whole cell with ' ', so it matches only a space carrying no attribute
      // bits. A space after '?' or ':' is left in place and the cursor does not move.
      if (this.lines[this.getCursorRow()][cursorColumn - 1] == ' ') {
        if (CellUtils.getCharValue(this.lines[this.getCursorRow()][cursorColumn - 2]) == '?' ||
            CellUtils.getCharValue(this.lines[this.getCursorRow()][cursorColumn - 2]) == ':') {
          return;
        }
      }

      // Erases the previous cell to a bare space and moves onto it.
      this.lines[this.getCursorRow()][cursorColumn - 1] = (long) ' ';
      this.setCursorColumn(cursorColumn - 1);
    }
  }

  public void resetLine(int row) {
    if (row >= this.lines.length) {
      while (this.lines.length <= row) {
        addLine();
      }
    }

    this.lines[row] = this.copyBlankLine(this.columns);
  }

  public void lineFeed() {
    // Taken before any line is added, so the check below can tell whether the new row lies past
    // the current end.
    int startOffset = this.lines.length;
    int row = this.getCursorRow();

    row++;

    // Past the scrollback limit the rows are shifted up one slot inside the same array. The method
    // then returns with the cursor and both offsets unchanged.
    if (row >= this.scrollbackLimit) {
      System.arraycopy(this.lines, 1, this.lines, 0, this.lines.length - 1);

      return;
    }

    // Captured before scrolling: if the view was following the live screen, it keeps following
    // after the screen offset moves.
    final boolean resetOffset = this.getScreenOffset() == this.getDrawOffset();

    if (row >= startOffset) {
      addLine();
    }

    // Reaching the row just below the screen scrolls it. With 24 rows, screenOffset 0 and cursor
    // 23, row 24 moves screenOffset to 1.
    if (row == this.getScreenOffset() + this.getRows()) {
      incrementScreenOffset();
    }

    this.setCursorRow(row);

    if (resetOffset) {
      this.setDrawOffset(this.getScreenOffset());
    }

    final int lineCount = this.lines.length;
    final int scrollLimit = this.getScrollbackLimit();

    if (lineCount <= scrollLimit) {
      return;
    }

    // Each removed first line shifts every index down, so the screen offset and cursor row drop
    // with it.
    while (this.lines.length > scrollLimit) {
      this.removeLine(0);

      this.decrementScreenOffset();
      this.setCursorRow(this.getCursorRow() - 1);
    }

    this.setDrawOffset(this.getScreenOffset());
  }

  public void overwriteChar(char c) {
    // This calls insertCharInLine, so cells from the cursor onward shift right. It does nothing
    // when the cursor column is outside the row.
    if (this.cursorColumn < lines[this.cursorRow].length) {
      this.insertCharInLine(lines[this.cursorRow], cursorColumn, c);
    }
  }

  public void printChar(char c) {
    writeCharAtCursor(c);
    // setCursorColumn clamps the advance. With autoWrap the cursor may rest one past the last
    // column.
    setCursorColumn(this.cursorColumn + 1);
  }

  private void writeCharAtCursor(char c) {
    if (this.cursorRow >= this.lines.length) {
      while (this.cursorRow >= this.lines.length) {
        addLine();
      }
    }

    if (!insertMode) {
      putCharInLine(this.lines[this.cursorRow], this.cursorColumn, c);
    }
    else {
      insertCharInLine(this.lines[this.cursorRow], this.cursorColumn, c);
    }
  }

  public void moveLineSegment(int from, int delta, int len) {
    if (this.cursorRow >= this.lines.length) return;
    if (from + len > this.columns) {
      len = this.columns - from;
    }

    if (delta > this.rows || delta < 0) return;
    if (from + len < 0 || from < 0) return;

    long[] buffer = this.lines[this.cursorRow];
    long[] newBuffer = createDefaultLine(this.columns);

    // Removes len cells at from and closes the gap. With from 2 and len 3, "abcdefg" becomes
    // "abfg" followed by default cells. The result is stored at row delta + drawOffset, not at the
    // cursor row.
    System.arraycopy(buffer, 0, newBuffer, 0, from);
    System.arraycopy(buffer, from + len, newBuffer, from, buffer.length - from - len);

    setLine(delta + this.drawOffset, newBuffer);
  }

  public synchronized int getRows() {
    return this.rows;
  }

  public synchronized void setRows(int rows) {
    if (rows <= 0) {
      return;
    }

    this.rows = rows;

    // Keeps the scrollback at least as tall as the screen.
    if (this.getScrollbackLimit() < this.rows) {
      this.setScrollbackLimit(this.rows);
    }
  }

  public synchronized int getColumns() {
    return columns;
  }

  public synchronized void setColumns(int columns) {
    if (columns <= 0) {
      return;
    }

    this.columns = columns;
  }

  public synchronized int getLineCount() {
    return this.lines.length;
  }

  public int getCursorColumn() {
    return cursorColumn;
  }

  public void setCursorColumn(int cursorColumn) {
    if (cursorColumn < 0 || cursorColumn >= this.columns) {
      if (cursorColumn < 0) {
        cursorColumn = 0;
      }

      if (cursorColumn >= this.columns) {
        // With 80 columns, 85 becomes 80 when autoWrap is on and 79 when it is off.
        cursorColumn = this.autoWrap ? this.columns : this.columns - 1;
      }
    }

    this.cursorColumn = cursorColumn;
  }

  public int getCursorRow() {
    return cursorRow;
  }

  public void setCursorRow(int cursorRow) {
    if (cursorRow < 0) {
      cursorRow = 0;
    }

    // Growing the buffer here means cursorRow always indexes an existing line.
    if (cursorRow >= this.lines.length) {
      while (this.lines.length <= cursorRow) {
        addLine();
      }
    }

    this.cursorRow = cursorRow;
  }

  private int getScrollbackLimit() {
    return scrollbackLimit;
  }

  public void setScrollbackLimit(int lines) {
    // A value below the row count becomes rows + 1.
    this.scrollbackLimit = lines < this.getRows() ? this.getRows() + 1 : lines;
  }

  /**
   * @return The current offset from the buffer that represents the top of the drawable screen
   */
  public int getScreenOffset() {
    return this.screenOffset;
  }

  /**
   * Increments the screen offset by one.
   */
  public void incrementScreenOffset() {
    this.screenOffset++;
  }

  public void decrementScreenOffset() {
    this.screenOffset--;
  }

  public void setDrawOffset(int offset) {
    this.drawOffset = offset;
  }

  public int getDrawOffset() {
    return this.drawOffset;
  }

  private int ensureLinesAvailable(int offset, int howMuch) {
    int lineCount = offset + howMuch;

    // Returns howMuch either way; the call only makes sure that offset + howMuch lines exist.
    if (lineCount > this.lines.length) {
      while (lines.length < lineCount) {
        this.addLine();
      }

      return howMuch;
    }

    return howMuch;
  }

  public long[] getDrawBufferData() {
    final int showScreenOffset = this.drawOffset;
    final int rows = this.rows;
    final int columns = this.columns;

    final int size = ensureLinesAvailable(showScreenOffset, rows);
    // Flattens the drawn rows row by row, so cell (r, c) sits at r * columns + c.
    final long[] buffer = new long[rows * columns];

    for (int i = showScreenOffset, j = 0; i < showScreenOffset + size; i++, j++) {
      try {
        System.arraycopy(getLineCopy(i), 0, buffer, j * this.columns, this.columns);
      } catch (Exception e) {
        final ErrorReporter reporter = ErrorReporter.getInstance();

        reporter.getHandler()
                .reportErrorWithLabel(e, String.format(Locale.getDefault(), "mShowScreenOffset = %d; size = %d; i = %d; mBackBufferData.size = %d",
                        showScreenOffset, size, i, lines.length));
      }
    }

    return buffer;
  }

  public long[][] getVisibleLines() {
    int showScreenOffset = this.drawOffset;

    int size = ensureLinesAvailable(showScreenOffset, this.rows);

    long buffer[][] = new long[this.rows][this.columns];

    for (int i = showScreenOffset, j = 0; i < showScreenOffset + size; i++, j++) {
      try {
        // The copy is always columns wide, so each visible row has the same length whatever its
        // stored length.
        buffer[j] = getLineCopy(i);
      } catch (Exception e) {
        final ErrorReporter reporter = ErrorReporter.getInstance();

        reporter.getHandler()
                .reportErrorWithLabel(e, String.format("mShowScreenOffset = %d; size = %d; i = %d; mBackBufferData.size = %d",
                        showScreenOffset, size, i, this.lines.length));
      }
    }

    return buffer;
  }

  public long[][] getAllLines() {
    long buffer[][] = new long[this.lines.length][this.columns];

    for (int i = 0; i < buffer.length; i++) {
      // Rows longer than columns are cut, and shorter rows are padded with zero cells.
      System.arraycopy(this.lines[i], 0, buffer[i], 0, Math.min(this.lines[i].length, this.columns));
    }

    return buffer;
  }

  public boolean isAutoWrap() {
    return autoWrap;
  }

  public void setAutoWrap(boolean autoWrap) {
    this.autoWrap = autoWrap;
  }

  public TextAttributes getCharset() {
    return this.charset;
  }

  public boolean isCursorVisible() {
    return this.cursorVisible;
  }

  public void setCursorVisible(boolean b) {
    this.cursorVisible = b;
  }

  public void setInsertMode(boolean isInsertMode) {
    this.insertMode = isInsertMode;
  }

  public boolean isReverseVideo() {
    return reverseVideo;
  }

  public void setReverseVideo(boolean isReverseVideo) {
    this.reverseVideo = isReverseVideo;
  }

  public boolean[] getTabStops() {
    return tabStops;
  }

  public void fillAttributes(int startColumn, int startRow, int count, int value) {
    long flags = this.charset.getFlags();
    int lineCount = this.lines.length;
    flags = CellUtils.setStrike(flags, reverseVideo);
    // Limits the row count to the lines left after the start row. With screenOffset 10, startRow
    // 2, 30 lines and value 50, min(18, 50) = 18 rows, 12 through 29, are filled.
    value = Math.min(lineCount - startRow - this.screenOffset, value);

    for (int y = this.screenOffset + startRow; y < this.screenOffset + startRow + value && y < lineCount; y++) {
      if (y < 0) continue;

      long[] buffer = this.lines[y];
      final int max = buffer.length;

      for (int x = startColumn; x < startColumn + count && x < max; x++) {
        // Cells whose strike bit is set are skipped. The others are replaced whole, character
        // included, by the flags.
        if (!CellUtils.isStrike(buffer[x])) {
          buffer[x] = flags;
        }
      }
    }
  }

  public long[] getLine(int line) {
    try {
      if (line < 0) {
        // A negative index gives a fresh zero row that is not stored in the buffer.
        return new long[getColumns()];
      }

      if (line >= this.lines.length) {
        while (this.lines.length <= line) {
          this.addLine();
        }
      }

      // Returns the stored array itself, so writes to it change the buffer.
      return this.lines[line];
    } catch (Exception e) {
      final ErrorReporter reporter = ErrorReporter.getInstance();
      reporter.getHandler().reportErrorWithLabel(e, String.format("Line number: %d, Total lines: %d, Screen offset: %d", line, this.lines.length, this.screenOffset));
    }

    return new long[getColumns()];
  }

  public long[] getLineCopy(int line) {
    try {
      if (line < 0) {
        return new long[getColumns()];
      }

      if (line >= this.lines.length) {
        while (this.lines.length <= line) {
          this.addLine();
        }
      }

      long buffer[] = new long[this.columns];

      // A row longer than columns makes arraycopy throw. The catch reports it and an all-zero row
      // is returned.
      System.arraycopy(this.lines[line], 0, buffer, 0, this.lines[line].length);

      return buffer;
    } catch (Exception e) {
      final ErrorReporter reporter = ErrorReporter.getInstance();
      reporter.getHandler().reportErrorWithLabel(e, String.format("Line number: %d, Total lines: %d, Screen offset: %d", line, this.lines.length, this.screenOffset));
    }

    return new long[this.columns];
  }

  public void setLine(int line, long[] buffer) {
    if (line < 0) {
      return;
    }

    if (line >= this.lines.length) {
      while (this.lines.length <= line) {
        this.addLine();
      }
    }

    // Stores the array by reference and ignores negative indexes.
    this.lines[line] = buffer;
  }

  public void removeLine(int line) {
    // Appends lines first so the index exists, then ArrayUtils.remove builds a new outer array
    // without that row.
    if (line >= this.lines.length) {
      while (this.lines.length <= line) {
        this.addLine();
      }
    }

    this.lines = ArrayUtils.remove(this.lines, line);
  }

  private String lineToString(long[] line) {
    StringBuilder builder = new StringBuilder();

    for (long cell : line) {
      builder.append(CellUtils.getCharValue(cell));
    }

    return builder.toString();
  }

  private String screenToString(long[][] screen) {
    // The visible rows are framed by dashed lines, one CRLF-terminated row each.
    String stringBuilder = "--------\r\n";

    for (long[] line : screen) {
      stringBuilder += lineToString(line) + "\r\n";
    }

    return stringBuilder + "--------";
  }


  @Override
  public String toString() {
    // getVisibleLines may append lines, so calling toString can grow the buffer.
    long[][] screen = getVisibleLines();

    return String.format(Locale.US, "Screen Back Buffer: %dx%d%nCurrent offset for drawing: %d%nCurrent offset for screen: %d%nTotal lines on screen: %d%nCursor: %dx%d%n%s",
            getRows(), getColumns(),
            this.drawOffset, this.screenOffset,
            this.lines.length,
            this.cursorColumn, this.cursorRow,
            screenToString(screen)
    );
  }

}
