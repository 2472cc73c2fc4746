/*
 * Shows the chaining host chosen for an edited host and opens ChainingHostsEditFragment to change
 * it. Construction applies the login and premium check from AppSettings: premium users get the row
 * and the button wired to openEditor, others get an inactive button that starts
 * OnboardingActivity. The owner supplies the FragmentManager, the host text, the edited Host and
 * the current ChainingHost through setters. openEditor depends on all of them, and the fragment's
 * listener writes the picked value back into chainingHost.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.chaining.ChainingHostsEditFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

public class ChainingHostsEditorLayout extends ConstraintLayout {

    private TextView hostTextView;
    private ImageButton button;

    private ConstraintLayout container;

    private FragmentManager fragmentManager;
    private ChainingHost chainingHost;
    private Host editedHost;
    private Context context;
    private String hostText;
    private TextView premiumTitle;

    public ChainingHostsEditorLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        container = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.chaining_hosts_editor_item_layout, this);
        hostTextView = (TextView) container.findViewById(R.id.ssh_chaining_hosts_text_view);
        premiumTitle = container.findViewById(R.id.premium_title);
        button = (ImageButton) container.findViewById(R.id.ssh_chaining_hosts_button);
        if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().isPremium()) {
            premiumTitle.setVisibility(GONE);
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));
            button.setBackgroundResource(R.drawable.circle_btn_selector);
            container.setOnClickListener(view -> openEditor());
            button.setOnClickListener(view -> openEditor());
        } else {
            premiumTitle.setVisibility(VISIBLE);
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            button.setBackgroundResource(R.drawable.circle_btn_inactive);
            // In the non-premium branch only the button reacts, since the container gets no click
            // listener. 102 is passed as given to OnboardingActivity.start, and the cast requires
            // the view's context to be an Activity.
            button.setOnClickListener(view -> OnboardingActivity.start((Activity) view.getContext(), 102));
        }
    }

    /**
     * Null clears the text but leaves any tag that an earlier ChainingHost set on the view.
     */
    private void showChainingHost(ChainingHost mChainingHost) {
        if (mChainingHost != null) {
            hostTextView.setText(mChainingHost.getHeader());
            hostTextView.setTag(mChainingHost);
        } else {
            hostTextView.setText("");
        }
    }

    private void openEditor() {
        // Nothing opens while the host text stored by setHost is null or empty.
        if (TextUtils.isEmpty(hostText)) return;

        // A missing chaining host is replaced by a new empty one so the fragment always has an
        // object to edit. That object stays in the field even if no host is picked.
        if (chainingHost == null) {
            chainingHost = new ChainingHost();
        }

        ChainingHostsEditFragment fragment = ChainingHostsEditFragment.newInstance(hostText, chainingHost, editedHost);
        // The picked host replaces the field, but the text view is not refreshed here;
        // setChainingHost is the path that updates what is shown.
        fragment.setListener(host -> chainingHost = host);
        // Replaces whatever is in content_frame and adds the change to the back stack, so Back
        // returns to the screen holding this layout. fragmentManager must be set before this runs.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack((String) null).commit();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setChainingHost(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
        showChainingHost(chainingHost);
    }

    public void setEditedHost(Host editedHost) {
        this.editedHost = editedHost;
    }

    /**
     * Passing true wires openEditor to both views and applies the active colours regardless of how
     * the premium check in init came out. Passing false removes both listeners, including the
     * onboarding one.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));
            button.setBackgroundResource(R.drawable.circle_btn_selector);
            container.setOnClickListener(view -> openEditor());
            button.setOnClickListener(view -> openEditor());
        } else {
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            button.setBackgroundResource(R.drawable.circle_btn_inactive);
            container.setOnClickListener(null);
            button.setOnClickListener(null);
        }
    }

    public void setHost(String hostText) {
        this.hostText = hostText;
    }

}
