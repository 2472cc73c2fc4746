/*
 * Builds a spannable copy of text in which every case-insensitive occurrence of each search string
 * is coloured with the app's accent colour. highlightJoined first joins several pieces with a
 * separator and then applies the same highlighting.
 */
package com.server.auditor.ssh.client.utils;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHighlighter {

    @NonNull
    public static SpannableStringBuilder highlightMatches(String[] regexes, CharSequence text) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);

        if (regexes != null) {
            for (String pattern : regexes) {
                if (!TextUtils.isEmpty(pattern)) {
                    // LITERAL makes each entry match as plain text, so characters like '.' or '*'
                    // match only themselves. A null array and empty entries are skipped, and
                    // matches from different entries may overlap.
                    Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                    Matcher m = p.matcher(text);
                    while (m.find()) {
                        spannableString.setSpan(
                                new ForegroundColorSpan(
                                        ContextCompat.getColor(TermiusApplication.getAppContext(), R.color.accent)
                                ),
                                m.start(),
                                m.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    }
                }
            }
        }
        return spannableString;
    }

    // highlightColor is not applied; matches always use the accent color
    @NonNull
    public static SpannableStringBuilder highlightJoined(
            String[] regexes,
            String separator,
            int highlightColor,
            CharSequence ... sequences
    ) {
        return highlightMatches(regexes, joinSequences(separator, sequences));
    }

    @NonNull
    private static CharSequence joinSequences(String separator, CharSequence... cs) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        for (CharSequence s : cs) {
            // The separator is added only once something is already built, so leading empty pieces
            // add nothing but later empty pieces still add a separator. For example, with ", " the
            // pieces "", "a", "", "b" give "a, , b".
            if (sb.length() != 0) {
                sb.append(separator);
            }

            if (!TextUtils.isEmpty(s)) {
                sb.append(s);
            }
        }

        return sb;
    }
}
