/*
 * Shows or hides an empty-state placeholder and a no-match search message for a list. Callers
 * first pass in the container view, from which the placeholder TextView is looked up. They may
 * also set a search-hint TextView and the placeholder string resource. They then call update with
 * the isSearchQuieryEmpty flag and the current filter text. The container is visible only when the
 * flag is true and the filter is empty. The search hint is visible only when a filter is set and
 * the flag is true.
 */
package com.server.auditor.ssh.client.fragments;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

public class EmptyHintController {

    //default parameters
    private final int defaultHintRes = R.string.empty_hint_search;

    /**
     * Must be set before update runs with an empty filter, because updateHint loads this string at
     * that point.
     */
    private int hintTextRes;
    private TextView hintView;
    private TextView searchHintView;
    private View containerView;

    public void setHintTextRes(int hintResId) {
        this.hintTextRes = hintResId;
    }

    public void setContainerView(View containerView) {
        this.containerView = containerView;
        // findViewById returns null if the container lacks R.id.empty_hint, and updateHint then
        // skips the placeholder text.
        hintView = (TextView) containerView.findViewById(R.id.empty_hint);
    }

    public void setSearchHintView(TextView searchHintView) {
        this.searchHintView = searchHintView;
    }

    /**
     * The placeholder text is rebuilt only when the filter is empty; the search hint is refreshed
     * whenever its view has been set.
     */
    private void updateHint(boolean isSearchQuieryEmpty, String filterString) {
        if (hintView != null && TextUtils.isEmpty(filterString)) {
            SpannableString text = new SpannableString(hintView.getContext().getString(hintTextRes));
            Spannable spanText;

            // Only the first '+' is replaced by the icon. If the '+' sits at index 4, the
            // ImageSpan covers 4 to 5, so just that character is drawn as the green plus.
            if (text.toString().contains("+")) {
                int plusIndex = text.toString().indexOf("+");
                spanText = text;
                spanText.setSpan(new ImageSpan(hintView.getContext(),
                                R.drawable.ic_green_plus_small_padding, DynamicDrawableSpan.ALIGN_BASELINE),
                        plusIndex, plusIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                spanText = text;
            }
            hintView.setText(spanText);
        }
        if (searchHintView != null) {
            if (!TextUtils.isEmpty(filterString) && isSearchQuieryEmpty) {
                searchHintView.setVisibility(View.VISIBLE);
                // The filter is substituted into the format string. The colour runs from just
                // after the first apostrophe to before the last character. If there is no
                // apostrophe, indexOf gives -1, so colouring starts at index 0.
                final String actionString = searchHintView.getContext().getString(R.string.empty_hint_search, filterString);
                SpannableStringBuilder boldSb = new SpannableStringBuilder(actionString);
                int startSpan = boldSb.toString().indexOf('\'') + 1;
                int endSpan = boldSb.length() - 1;
                boldSb.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(searchHintView.getContext(), R.color.accent)),
                        startSpan,
                        endSpan,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                searchHintView.setText(boldSb);
            } else {
                searchHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until setContainerView has been called; the container's visibility is set
     * before the hint texts are refreshed.
     */
    public void update(boolean isSearchQuieryEmpty, @Nullable String filterString) {
        if (containerView != null) {

            if (isSearchQuieryEmpty && TextUtils.isEmpty(filterString)) {
                containerView.setVisibility(View.VISIBLE);
            } else {
                containerView.setVisibility(View.GONE);
            }

            updateHint(isSearchQuieryEmpty, filterString);
        }
    }

}
