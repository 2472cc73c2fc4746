/*
 * Builds a scrolling page in code with a title, a question and one full-width button for each
 * reason. Tapping a button hands that reason's layout to FeedbackContainerFragment.newInstance and
 * shows the result through the hosting FeedbackActivity.
 */
package com.server.auditor.ssh.client.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * First page of the feedback screen: asks why the user did not subscribe; each answer opens its feedback form.
 */
public class HelpUsImproveFragment extends Fragment {

    /**
     * This array runs parallel to REASON_TITLES: index i holds the layout for the button titled
     * REASON_TITLES[i]. The loop is bounded by this array, so REASON_TITLES needs at least as many
     * entries.
     */
    private static final int[] REASON_LAYOUTS = {
            R.layout.onboarding_feedback_expansive,
            R.layout.onboarding_feedback_not_subsctibtion,
            R.layout.onboarding_feedback_value,
            R.layout.onboarding_feedback_subscribe_later,
            R.layout.onboarding_feedback_other
    };

    private static final String[] REASON_TITLES = {
            "It is too expensive",
            "I don't like subscriptions",
            "It doesn't give me enough value",
            "I'll subscribe later",
            "Other reason"
    };

    /**
     * Converts density-independent pixels to pixels, and the cast truncates. At a density of 1.5,
     * dp(24) is 36.0 and gives 36; dp(7) is 10.5 and gives 10.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(24));

        TextView title = new TextView(inflater.getContext());
        title.setText("Help us improve");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        TextView question = new TextView(inflater.getContext());
        question.setText("Why did you decide not to subscribe?");
        question.setGravity(Gravity.CENTER);
        question.setPadding(0, dp(8), 0, dp(16));
        content.addView(question);

        for (int i = 0; i < REASON_LAYOUTS.length; i++) {
            // The lambda cannot capture i because i changes, so it captures this copy taken on
            // each pass.
            final int layout = REASON_LAYOUTS[i];
            Button reason = new Button(inflater.getContext());
            reason.setText(REASON_TITLES[i]);
            reason.setOnClickListener(v -> openFeedback(layout));
            content.addView(reason, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The ScrollView keeps all five buttons reachable on screens too short to show them at
        // once.
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.addView(content);
        return scrollView;
    }

    private void openFeedback(int layout) {
        // In any other host activity the tap does nothing.
        if (getActivity() instanceof FeedbackActivity) {
            ((FeedbackActivity) getActivity()).showFragment(FeedbackContainerFragment.newInstance(layout), true);
        }
    }
}
