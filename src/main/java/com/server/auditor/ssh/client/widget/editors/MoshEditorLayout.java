/*
 * Wraps a checkbox that turns Mosh use on or off, a command field shown only while it is checked,
 * and a link that opens an external page in a viewer app. setConfig copies an SshProperties object
 * into the widgets and keeps a reference to it. The user then edits, and applyToConfig writes the
 * checkbox and command back into that same object, so setConfig must run before applyToConfig.
 * Each checkbox change also toggles the field's enabled state and is reported to the optional
 * listener.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class MoshEditorLayout extends LinearLayout {

    private TextView learnMoreLink;
    private TextInputLayout animatedLayout;
    private CheckBox useMoshCheckBox;
    private MaterialEditText commandEditText;
    private Context context;
    private SshProperties sshProperties;
    private OnMoshEnabledListener listener;

    public MoshEditorLayout(Context context) {
        super(context);
        initView(context);
    }

    public MoshEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MoshEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout with this view as its parent, so the found children live inside this
     * widget. Listeners are attached last because they reference the fields found here.
     */
    private void initView(Context context) {
        this.context = context;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.mosh_editor_item_layout, this);
        learnMoreLink = layout.findViewById(R.id.mosh_learn_more_link);
        useMoshCheckBox = layout.findViewById(R.id.checkbox_use_mosh);
        commandEditText = layout.findViewById(R.id.mosh_command_edit_text);
        animatedLayout = layout.findViewById(R.id.mosh_editor_animated_layout);
        setupListeners();
    }

    private void setupListeners() {
        // Fires on user taps and on programmatic setChecked calls that change the state, so
        // setConfig also reaches the listener when it flips the box.
        useMoshCheckBox.setOnCheckedChangeListener((v, isChecked) -> {
            commandEditText.setEnabled(isChecked);
            if (isChecked) {
                showCommandLayout();
            } else {
                hideCommandLayout();
            }
            if (listener != null) {
                listener.onMoshEnabledChanged(isChecked);
            }
        });
        learnMoreLink.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = "https://mosh.org/";
            intent.setData(Uri.parse(url));
            // Launches the viewer through the context captured at construction.
            context.startActivity(intent);
        });
    }

    private void showCommandLayout() {
        animatedLayout.setVisibility(View.VISIBLE);
    }

    private void hideCommandLayout() {
        animatedLayout.setVisibility(View.GONE);
    }

    public void applyToConfig() {
        sshProperties.setUseMosh(useMoshCheckBox.isChecked());
        // The command is stored only while Mosh is checked; an unchecked box writes null, dropping
        // any text still in the field.
        sshProperties.setMoshServerCommand(useMoshCheckBox.isChecked() ? commandEditText.getEditableText().toString() : null);
    }

    public boolean isMoshEnabled() {
        return useMoshCheckBox.isChecked();
    }

    public void setConfig(SshProperties sshProperties) {
        this.sshProperties = sshProperties;
        // setChecked triggers the change listener only when the state differs, so visibility is
        // set explicitly below to cover a box that already matched.
        useMoshCheckBox.setChecked(this.sshProperties.isUseMosh());
        if (this.sshProperties.isUseMosh()) {
            showCommandLayout();
            commandEditText.setText(this.sshProperties.getMoshServerCommand());
        } else {
            hideCommandLayout();
        }
    }

    public void setOnMoshEnabledListener(OnMoshEnabledListener listener) {
        this.listener = listener;
    }

    public interface OnMoshEnabledListener {
        
        void onMoshEnabledChanged(boolean isEnabled);
    }
}
