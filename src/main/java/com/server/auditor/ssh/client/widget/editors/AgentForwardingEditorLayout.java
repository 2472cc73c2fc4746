/*
 * Shows a checkbox for agent forwarding and carries its state to and from an SshProperties object.
 * Each constructor inflates the layout and decides once, from AppSettings reporting a logged-in
 * premium user, whether the checkbox is enabled and the premium label hidden. setConfig loads the
 * stored flag into the box only in the premium case, and applyToConfig later writes the box state
 * back, so setConfig must be called first.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class AgentForwardingEditorLayout extends ConstraintLayout {

    private Context context;
    private SshProperties config;
    private TextView titleView;
    private TextView premiumTitle;
    private CheckBox checkBox;


    public AgentForwardingEditorLayout(Context context) {
        super(context);

        init(context);
    }

    public AgentForwardingEditorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public AgentForwardingEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        this.context = context;
        ConstraintLayout containerView = (ConstraintLayout) LayoutInflater.from(this.context).inflate(R.layout.agent_forwarding_editor_item_layout, this);
        titleView = containerView.findViewById(R.id.title_agent_forwarding);
        premiumTitle = containerView.findViewById(R.id.premium_title);
        checkBox = containerView.findViewById(R.id.checkbox_use_agent_forwarding);
        // The login and premium check is read only here at construction, so a later change in
        // either does not restyle a view that already exists.
        if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().isPremium()) {
            premiumTitle.setVisibility(GONE);
            titleView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));
            checkBox.setEnabled(true);
        } else {
            premiumTitle.setVisibility(VISIBLE);
            titleView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            checkBox.setEnabled(false);
        }
    }

    /**
     * Writes the box state whether or not the user is premium, and needs config to have been set
     * by setConfig first.
     */
    public void applyToConfig() {
        config.setUseAgentForwarding(checkBox.isChecked());
    }

    public void setConfig(SshProperties config) {
        this.config = config;
        // Outside the premium case the box is left as inflated, so the stored flag is not shown.
        if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().isPremium()) {
            checkBox.setChecked(this.config.isUseAgentForwarding());
        }
    }
}
