/*
 * Records one flag per dialog field through chainable setters and applies them to the root view
 * only when build is called, so the setters alone change nothing on screen. Every flag starts
 * false, so build hides any field whose setter was never called. A field that the inflated layout
 * lacks is skipped rather than failing.
 */
package com.server.auditor.ssh.client.session;

import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * Shows the fields of a connection dialog page that its prompt needs and hides the others.
 */
public class DialogFieldsBuilder {

    private final View root;
    private boolean hostname;
    private boolean inputField;
    private boolean identityList;
    private boolean message;
    private boolean saveCheckbox;
    private boolean keyLabel;

    public DialogFieldsBuilder(View root) {
        this.root = root;
    }

    public DialogFieldsBuilder showHostname(boolean show) {
        this.hostname = show;
        return this;
    }

    public DialogFieldsBuilder showInputField(boolean show) {
        this.inputField = show;
        return this;
    }

    public DialogFieldsBuilder showIdentityList(boolean show) {
        this.identityList = show;
        return this;
    }

    public DialogFieldsBuilder showMessage(boolean show) {
        this.message = show;
        return this;
    }

    public DialogFieldsBuilder showSaveCheckbox(boolean show) {
        this.saveCheckbox = show;
        return this;
    }

    public DialogFieldsBuilder showKeyLabel(boolean show) {
        this.keyLabel = show;
        return this;
    }

    /**
     * Each call reapplies all six flags, so the same builder can be called again after changing
     * some of them. GONE, rather than INVISIBLE, also frees the space of a hidden field.
     */
    public View build() {
        setVisible(R.id.hostname_text_view, hostname);
        setVisible(R.id.authPromptEditTextLayout, inputField);
        setVisible(R.id.identity_list_view, identityList);
        setVisible(R.id.keyboard_interactive_message, message);
        setVisible(R.id.checkbox_layout, saveCheckbox);
        setVisible(R.id.keyTextView, keyLabel);
        return root;
    }

    private void setVisible(int id, boolean visible) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
