/*
 * Renders suggestions into three fixed rows of a TableLayout, emphasising a typed prefix, and
 * provides focus movement and clicking for those rows. attachTable must be called, after
 * setTerminalStyle, before refresh or any focus method, because those use tableLayout and the row
 * arrays it fills. refresh hides every row, then renders one row per item in the list passed to
 * the constructor. That list is held by reference, so refresh shows whatever the caller has put in
 * it. A row click, direct or through clickFocused, reports its index to the RowClickListener.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valmenex.terminal.completion.Suggestion;
import com.server.auditor.ssh.client.R;

import java.util.List;

public class CompletionTable {

    public interface RowClickListener {
        void onRowClick(int position);
    }

    private TableLayout tableLayout;
    private TextView[] rowTexts;
    private TableRow[] rows;
    private String terminalStyle = "Material Light";
    /**
     * Color values resolved in attachTable; they stay 0 until then.
     */
    private int highlightColor = 0;
    /**
     * Number of leading characters drawn bold in highlightColor.
     */
    private int highlightLength = 0;
    private int textColor = 0;

    private RowClickListener listener;
    private List<Suggestion> items;

    public CompletionTable(final List<Suggestion> items) {
        this.items = items;
    }

    /**
     * Colors and bolds the first highlightLength characters only when the text is at least that
     * long. For "ls -la" with length 2, "ls" is emphasised; with length 8, nothing is. Snippet
     * suggestions then replace the text with a plain "Snippet: ..." string, which carries no
     * highlight.
     */
    private void renderRow(final int position) {
        Suggestion suggestion = getItem(position);
        Spannable spannable = new SpannableString(suggestion.toString());
        if (spannable.length() >= highlightLength) {
            spannable.setSpan(new ForegroundColorSpan(highlightColor), 0, highlightLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, highlightLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        rows[position].setVisibility(View.VISIBLE);
        rowTexts[position].setText(spannable);
        rowTexts[position].setTextColor(textColor);

        if (suggestion.hasSourceId()) {
            rowTexts[position].setText(String.format("Snippet: %s", suggestion.toString()));
        }

        // The captured position is the value passed to the listener when this row is clicked.
        this.rows[position].setOnClickListener(view -> {
            if (listener != null) {
                listener.onRowClick(position);
            }
        });
    }

    public Suggestion getItem(final int position) {
        return items.get(position);
    }

    /**
     * Clicks the focused row, which runs the handler set in renderRow; does nothing when no row
     * has focus.
     */
    public void clickFocused() {
        final View view = tableLayout.getFocusedChild();
        if(view != null) {
            view.performClick();
        }
    }

    /**
     * Both styles use the same text color and differ only in the highlight color. The row and text
     * ids are looked up once here and reused by refresh.
     */
    public void attachTable(final TableLayout tableLayout) {

        Context context = tableLayout.getContext();

        if (terminalStyle.equals("Material Light")) {
            highlightColor = ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light);
            textColor = ContextCompat.getColor(context, R.color.label_like_hint_text_color);
        } else {
            highlightColor = ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_dark);
            textColor = ContextCompat.getColor(context, R.color.label_like_hint_text_color);
        }

        this.tableLayout = tableLayout;
        this.rows = new TableRow[3];
        this.rowTexts = new TextView[3];
        rows[0] = ((TableRow) this.tableLayout.findViewById(R.id.row1));
        rows[1] = ((TableRow) this.tableLayout.findViewById(R.id.row2));
        rows[2] = ((TableRow) this.tableLayout.findViewById(R.id.row3));
        rowTexts[0] = ((TextView) this.tableLayout.findViewById(R.id.row1_text1));
        rowTexts[1] = ((TextView) this.tableLayout.findViewById(R.id.row2_text1));
        rowTexts[2] = ((TextView) this.tableLayout.findViewById(R.id.row3_text1));
        this.tableLayout.requestFocus();
    }

    public void setListener(RowClickListener listener) {
        this.listener = listener;
    }

    public void setTerminalStyle(final String terminalStyle) {
        this.terminalStyle = terminalStyle;
    }

    /**
     * With nothing focused, focuses the first child. Otherwise it searches upward, and focus stays
     * put when focusSearch finds no view.
     */
    public void focusPrevious() {
        final View view = tableLayout.getFocusedChild();
        if (view == null) {
            tableLayout.getChildAt(0).requestFocus();
        } else {
            final View newFocus = view.focusSearch(View.FOCUS_UP);
            if (newFocus != null) {
                newFocus.requestFocus();
            }
        }
    }

    public void setHighlightLength(final int highlightLength) {
        this.highlightLength = highlightLength;
    }

    public boolean hasFocusedRow() {
        return tableLayout.getFocusedChild() != null;
    }

    public void focus() {
        tableLayout.requestFocus();
    }

    /**
     * Same as focusPrevious, but searching downward.
     */
    public void focusNext() {
        final View view = tableLayout.getFocusedChild();
        if (view == null) {
            tableLayout.getChildAt(0).requestFocus();
        } else {
            final View newFocus = view.focusSearch(View.FOCUS_DOWN);
            if (newFocus != null) {
                newFocus.requestFocus();
            }
        }
    }

    public void refresh() {
        for (TableRow row : this.rows) {
            row.setVisibility(View.GONE);
        }
        // Rows for positions past the item count stay hidden from the loop above.
        for (int position = 0; position < items.size(); position++) {
            renderRow(position);
        }

        // When a row held focus, the table requests focus again after the rows have been hidden
        // and re-shown.
        if(tableLayout.getFocusedChild() != null) {
            tableLayout.requestFocus();
        }
    }
}
