/*
 * Shows the startup snippet of a connection config and, for logged-in users with pro access, lets
 * them pick one from a snippet list or detach it. setConfig stores the ConnectionProperties object
 * that setStartupSnippet writes into. setFragmentAndGroup gives the fragment manager and an
 * optional parent group, whose snippet is shown as a hint when the config has none. A real value
 * updates the config, text and tag and flips the attach and detach buttons, while a group value
 * only sets hint text.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.dialogs.ListPickerFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetPickerFragment;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;

public class SnippetEditorLayout extends ConstraintLayout {
    
    private TextView premiumTitle;
    private TextView snippetTextView;
    private TextView fieldLabel;
    private ConstraintLayout snippetLayout;
    private ConstraintLayout root;
    private ImageButton detachButton;
    private ImageButton attachButton;
    private RelativeLayout flipLayout;
    private FragmentManager fragmentManager;
    private ConnectionProperties connectionProperties;
    private final Context context;
    private GroupDBModel group;

    public SnippetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }
    
    public SnippetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }
    
    public SnippetEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }
    
    /**
     * Animated calls flip from attach to detach, reversed for a null snippet. Non-animated calls
     * swap the buttons only when a snippet is present.
     */
    private void animateSnippetState(SnippetItem snippetItem, boolean animated) {
        if (animated) {
            FlipAnimation flipAnimation = new FlipAnimation(attachButton, detachButton);
            if (snippetItem == null) {
                flipAnimation.reverse();
            }
            flipLayout.startAnimation(flipAnimation);
        } else {
            if (snippetItem != null) {
                attachButton.setVisibility(View.GONE);
                detachButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void initViews() {
        root = (ConstraintLayout) LayoutInflater.
                from(this.context).
                inflate(R.layout.snippet_editor_item_layout, this);
        snippetLayout = root.findViewById(R.id.ssh_snippet_layout);
        fieldLabel = root.findViewById(R.id.snippet_field_label);
        snippetTextView = root.findViewById(R.id.ssh_snippet_text_view);
        premiumTitle = root.findViewById(R.id.premium_title);
        flipLayout = root.findViewById(R.id.ssh_flip_animation_snippet_layout);
        attachButton = root.findViewById(R.id.ssh_attach_snippet_button);
        detachButton = root.findViewById(R.id.ssh_detach_snippet_button);

        // Without pro access, only the attach button responds, by opening onboarding; the row and
        // the detach button stay without listeners.
        if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().hasProAccess()) {
            premiumTitle.setVisibility(GONE);
            fieldLabel.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_text_color));
            attachButton.setBackgroundResource(R.drawable.circle_btn_selector);
            SnippetClickListener clickListener = new SnippetClickListener();
            snippetLayout.setOnClickListener(clickListener);
            attachButton.setOnClickListener(clickListener);
            detachButton.setOnClickListener(clickListener);
        } else {
            premiumTitle.setVisibility(VISIBLE);
            fieldLabel.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_inactive_text_color));
            attachButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            attachButton.setOnClickListener((v) -> {
                OnboardingActivity.start((Activity) v.getContext(), 100);
            });
        }
    }
    
    private void loadSnippetFromGroup() {
        // Takes the startup snippet from the group's resolved SSH properties; it may be null.
        SnippetItem snippetFromGroup = SshGroupConfigPatcher.resolveSshProperties(group.getIdInDatabase()).getStartupSnippet();
        setMergeStartupSnippet(snippetFromGroup);
    }
    
    public void setFragmentAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }
    
    protected void showSnippetChooser() {
        SnippetPickerFragment snippetPickerFragment = new SnippetPickerFragment();
        // Whatever item the picker reports is written to the config as a real value with
        // animation, and the picker is then popped off the back stack.
        snippetPickerFragment.setItemSelectListener(new ListPickerFragment.PickListener<SnippetItem>() {
            @Override
            public void onItemPicked(SnippetItem snippetItem) {
                setStartupSnippet(snippetItem, false, true);
                fragmentManager.popBackStack();
            }
        });
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, snippetPickerFragment)
                .addToBackStack((String) null)
                .commit();
    }
    
    /**
     * Accepts any ConnectionProperties subtype and keeps the object until a snippet is set. It
     * must run before a snippet is picked or detached, because setStartupSnippet writes into it.
     */
    public  <T extends ConnectionProperties> void setConfig(T connectionProperties) {
        this.connectionProperties = connectionProperties;
    }
    
    public void setMergeStartupSnippet(SnippetItem snippetItem) {
        // The group snippet is shown only while the config has none of its own.
        if (connectionProperties == null || 
                connectionProperties.getStartupSnippet() == null) {
            setStartupSnippet(snippetItem, true, false);
        }
    }
    
    public void setStartupSnippet(SnippetItem snippetItem, boolean asCreateHint, boolean animated) {
        // Hint mode with a snippet only shows its title as hint text and returns, so the config
        // stays untouched.
        if (asCreateHint && snippetItem != null) {
            snippetTextView.setHint(snippetItem.getTitle());
            return;
        }
        // From here the hint is cleared. With asCreateHint false, the config receives the value,
        // null included; a hint call with null just clears the text.
        snippetTextView.setHint("");
        if (!asCreateHint) connectionProperties.setStartupSnippet(snippetItem);
        
        if (snippetItem != null) {
            snippetTextView.setText(snippetItem.getTitle());
            // The tag keeps the snippet object; the else branch clears only the text.
            snippetTextView.setTag(snippetItem);
        } else {
            snippetTextView.setText("");
        }
        
        animateSnippetState(snippetItem, animated);
    }
    
    private class SnippetClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Detaching writes null to the config with a flip. Then, if a group is set, the
            // group's snippet is shown as a hint, which the merge check allows now that the config
            // is empty.
            switch (v.getId()) {
                case R.id.ssh_snippet_layout:
                case R.id.ssh_attach_snippet_button:
                    showSnippetChooser();
                    break;
                case R.id.ssh_detach_snippet_button:
                    setStartupSnippet(null, false, true);
                    if (group != null) loadSnippetFromGroup();
                    break;
            }
        }
    }
}
