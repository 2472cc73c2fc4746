/*
 * Finds web links around a tapped terminal cell. getLinksAt decodes the tapped row and the rows
 * just above and below it into one string. While the lower row ends in a non-space, it appends
 * further rows. findUrls keeps the URLs whose offsets, mapped to columns modulo the row width, lie
 * near the tapped column. The cell array is taken once from the session buffer and must hold at
 * least one row.
 */
package com.valmenex.terminal.util;

import com.valmenex.terminal.emulator.CellUtils;
import com.valmenex.terminal.session.TerminalSession;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkDetector {
    private long[][] cells;
    private int rowCount;
    private int columnCount;

    public LinkDetector(TerminalSession session) {
        cells = session.getBuffer().getCellAttributes();
        rowCount = cells.length;
        columnCount = cells[0].length;
    }

    public ArrayList<String> getLinksAt(int column, int row) {
        String route = "";
        if (row >= rowCount) {
            return new ArrayList<>();
        }
        if (row > 0) {
            route += String.valueOf(decodeRow(cells[row - 1]));
        }
        if (row < rowCount) {
            route += String.valueOf(decodeRow(cells[row]));
        }
        if (row + 1 < rowCount) {
            char[] lowestLine = decodeRow(cells[row + 1]);
            route += String.valueOf(lowestLine);
            // Offset 2 is the first row not yet appended.
            route = extendWord(route, lowestLine, cells, row, 2);
        }
        return findUrls(column, route);
    }

    private String extendWord(String line, char[] lowestLine, long[][] cells,
                              int row, int offset) {
        int endIndex = columnCount - 1 < lowestLine.length ? columnCount : lowestLine.length;
        // Only the last cell of lowestLine is tested. Each recursion appends the next row until a
        // row containing whitespace adds just its first token, or the rows run out.
        if (lowestLine[--endIndex] != ' ' && row < rowCount - offset) {
            String word = String.valueOf(decodeRow(cells[row + offset]));
            if (!Pattern.compile("\\s").matcher(word).find()) {
                return extendWord(line + word, lowestLine, cells, row, (offset + 1));
            } else {
                String[] temp = word.split("\\s+");
                if (temp.length > 0) {
                    return line + temp[0];
                }
            }
        }
        return line;
    }

    private ArrayList<String> findUrls(int column, String link) {
        ArrayList<String> containingLinks = new ArrayList<>();

        Pattern urlPattern = Pattern.compile(
                "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]");
        Matcher m = urlPattern.matcher(link);


        while (m.find()) {
            // This allows two columns of slack on each side: a match over offsets 70 to 95 with 80
            // columns gives minColumn 68 and maxColumn 17.
            int minColumn = (m.start() % columnCount) - 2;
            int maxColumn = (m.end() % columnCount) + 2;
            double minRow = (m.start() * 1.0) / columnCount;
            double maxRow = (m.end() * 1.0) / columnCount;
            DecimalFormat df = new DecimalFormat(".");
            df.setRoundingMode(RoundingMode.DOWN);

            String value = m.group();
            if (value.startsWith("(") && value.endsWith(")")) {
                value = value.substring(1, value.length() - 1);
            }

            // With no fraction digits and rounding down, both row values are truncated, so this
            // asks whether the match starts and ends on one line of the joined text.
            if (df.format(minRow).equals(df.format(maxRow))) {
                if ((minColumn > column || column > maxColumn)) {
                    continue;
                }
            } else {
                // For a wrapped match, minColumn can exceed maxColumn; in the example above, only
                // columns 18 to 67 are skipped.
                if (minColumn > column && column > maxColumn) {
                    continue;
                }
            }

            containingLinks.add(value);
        }

        return containingLinks;
    }

    private char[] decodeRow(long[] row) {
        if (row == null) {
            return null;
        }
        int length = row.length;
        char[] line = new char[length];
        int next = 0;
        // Every cell still gets its own character. Grouping by shared upper bits only changes how
        // far the loop steps, and lowering next makes i land on the cell that ended the run.
        for (int i = 0; i < length; i = i + next + 1) {
            long value = row[i];
            line[i] = CellUtils.getCharValue(value);
            next = 1;
            while (i + next < length) {
                long value1 = row[i + next];
                char charValue = CellUtils.getCharValue(value1);
                // cells of one run share all bits above the character
                value &= ~0xFFFFL;
                if (value != (value1 & ~0xFFFFL)) {
                    break;
                }
                line[i + next] = charValue;
                next++;
            }
            next--;
        }
        return line;
    }
}
