/*
 * A trial-feedback form fragment whose layout id arrives as an argument; onCreate maps that id to
 * a feedback reason. The typed text and the notify-me switch are kept in a fragment-scoped
 * ViewModel, so they survive the view being rebuilt. Both the submit button and the send menu item
 * require non-empty text when the layout has a text field. They then post the feedback
 * asynchronously and close the activity without waiting for the reply. The bottom link either
 * opens the premium features list or just closes the activity.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialFeedback;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackContainerFragment extends LayoutFragment {

    /**
     * Null when the layout has no feedback text field. In that case the text is not required and
     * the send menu item is hidden.
     */
    private MaterialEditText feedbackInput;
    private FeedbackContainerViewModel viewModel;

    /**
     * Holds the form state; the defaults are reason other, notify-me on and null text.
     */
    public static class FeedbackContainerViewModel extends ViewModel {
        private TrialFeedback.Reasons reason = TrialFeedback.Reasons.other;
        private String text;
        private boolean notifyMe = true;

        public void setReason(TrialFeedback.Reasons reason) {
            this.reason = reason;
        }
        public void setText(String text) {
            this.text = text;
        }
        public void setNotifyMe(boolean notifyMe) {
            this.notifyMe = notifyMe;
        }
        public TrialFeedback.Reasons getReason() {
            return this.reason;
        }
        public String getText2() {
            return this.text;
        }
        public boolean getNotifyMe() {
            return this.notifyMe;
        }
    }

    /**
     * The layout id is stored under LAYOUT so that onCreate can read it back.
     */
    public static FeedbackContainerFragment newInstance(int layout) {
        FeedbackContainerFragment fragment = new FeedbackContainerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("LAYOUT", layout);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Any previous error on the input is cleared, then the request is queued. A response is
     * ignored and a failure is only logged, and the activity finishes right away without waiting
     * for either.
     */
    private void sendFeedback() {
        if (feedbackInput != null) {
            feedbackInput.setError(null);
        }

        String feedbackText = viewModel.getText2();
        boolean notifyMe = viewModel.getNotifyMe();
        TrialFeedback.Reasons reason = viewModel.getReason();

        // feedbackText can be null when the layout has no input field.
        TrialFeedback feedback = new TrialFeedback(reason, notifyMe, feedbackText);
        RetrofitHelper.getRestInterfacev3().postTrialFeedback(feedback).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Crashlytics.logException(t);
            }
        });

        Activity activity = getActivity();
        activity.finish();
    }

    private void setupViews(View view) {
        View submitButton = view.findViewById(R.id.submit_feedback);
        View bottomLink = view.findViewById(R.id.bottom_link);
        Switch notifyMe = (Switch)view.findViewById(R.id.notify_me_switch);
        notifyMe.setChecked(viewModel.getNotifyMe());

        feedbackInput = (MaterialEditText)view.findViewById(R.id.onboarding_feedback_text);
        if (feedbackInput != null) {
            // Restores the text from the ViewModel, so a rebuilt view keeps what the user had
            // typed.
            feedbackInput.setText(viewModel.getText2());

            feedbackInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    // Each edit is copied into the ViewModel; both validation and sending read the
                    // ViewModel, not the widget.
                    viewModel.setText(s.toString());
                }
            });
        }

        notifyMe.setOnCheckedChangeListener((buttonView, isChecked) -> viewModel.setNotifyMe(isChecked));

        submitButton.setOnClickListener(v -> {
            // Empty text is rejected only when the layout actually has an input field.
            if (feedbackInput != null &&  TextUtils.isEmpty(viewModel.getText2())) {
                feedbackInput.setError(getString(R.string.required_field));
                return;
            }
            sendFeedback();
        });

        bottomLink.setOnClickListener(v -> {
            TextView textView = (TextView)v;
            CharSequence cs = textView.getText();
            String str = cs.toString();
            CharSequence checkText = getResources().getText(R.string.not_interested_take_me_home_check);
            // When the link text equals the not-interested check string, the activity just closes.
            // Any other link text first opens the premium features list.
            if (!str.equals(checkText)) {
                TermiusPremiumFeaturesListActivity.launch(getContext(), true);
            }
            getActivity().finish();
        });

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel is scoped to this fragment, so it outlives view recreation for as long as
        // the fragment exists.
        viewModel = ViewModelProviders.of(this).get(FeedbackContainerViewModel.class);

        Bundle arguments = getArguments();
        setHasOptionsMenu(true);

        // Missing arguments, or a layout id with no case here, leave the reason at its default,
        // other.
        if (arguments != null) {
            int layout = arguments.getInt("LAYOUT");
            switch (layout) {
                case R.layout.onboarding_feedback_expansive:
                    viewModel.setReason(TrialFeedback.Reasons.expensive);
                    break;
                case R.layout.onboarding_feedback_not_subsctibtion:
                    viewModel.setReason(TrialFeedback.Reasons.payment_model);
                    break;
                case R.layout.onboarding_feedback_other:
                    viewModel.setReason(TrialFeedback.Reasons.other);
                    break;
                case R.layout.onboarding_feedback_subscribe_later:
                    viewModel.setReason(TrialFeedback.Reasons.subscribe_later);
                    break;
                case R.layout.onboarding_feedback_value:
                    viewModel.setReason(TrialFeedback.Reasons.not_enough);
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feedback_other_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view comes from the superclass; when it is null, no listeners are set up.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            setupViews(view);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send) {
            // Failed validation shows the required-field error and returns false without sending.
            if (feedbackInput != null &&  TextUtils.isEmpty(viewModel.getText2())) {
                feedbackInput.setError(getString(R.string.required_field));
                return false;
            }
            sendFeedback();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem checkableItem = menu.findItem(R.id.send);
        // The send item is shown only when the layout has an input field, which means the menu
        // resource must define the send item.
        checkableItem.setVisible(feedbackInput != null);
    }


}
