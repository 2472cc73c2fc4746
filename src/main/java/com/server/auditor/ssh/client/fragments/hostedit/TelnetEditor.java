/*
 * Binds and drives the Telnet section of the host editor, a smaller counterpart of the SSH editor
 * that covers only port, identity, font and charset. applyConfig shows a TelnetProperties object
 * in the form. loadProperties adds hints and merged values from the group's resolved Telnet
 * settings. getProperties writes the port back, or returns null when the form is disabled.
 * properties must be set, for example by applyConfig, before loadProperties or the identity
 * listener run.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.groupconfig.TelnetGroupConfigPatcher;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public class TelnetEditor extends BaseConnectionEditor<TelnetProperties> {

    public TelnetEditor(Context context, FragmentManager fragmentManager, GroupDBModel model, View editor) {
        super(context, fragmentManager, model, editor);
    }

    private void setPortHint(int port) {
        if (portEditText != null) {
            portEditText.setHint(Integer.toString(port));
        }
    }

    /**
     * A disabled form discards the properties and yields null; an enabled form with none creates
     * an empty TelnetProperties before the port is written.
     */
    private void saveProperties() {
        if (properties == null) {
            if (isFormEnabled()) {
                setProperties(new TelnetProperties());
            } else {
                return;
            }
        } else if (!isFormEnabled()) {
            properties = null;
            return;
        }
        // Empty port text stores null so the group or default port applies; the text "2323" stores
        // 2323.
        properties.setPort(!TextUtils.isEmpty(getPortText()) ?
                Integer.parseInt(getPortOrDefault()) : null);
        identityEditor.refreshIdentity();
    }

    private boolean isFormEnabled() {
        return isEnabled();
    }

    /**
     * Returns the typed port, or the Telnet default string resource when the field is empty.
     */
    private String getPortOrDefault() {
        String port = portEditText.getText().toString();
        return TextUtils.isEmpty(port)
                ? context.getString(R.string.telnet_port_default_value)
                : port;

    }

    @Override
    protected void bindViews(View editorRootView) {
        container = editorRootView.findViewById(R.id.expandable_telnet);
        portEditText = editorRootView.findViewById(R.id.telnet_port_edit_text);
        identityEditor = editorRootView.findViewById(R.id.telnet_identity_editor_layout);
        identityEditor.setFragmentAndGroup(fragmentManager, group);
        identityEditor.setFieldIds(true, R.id.telnet_username_edit_text, R.id.telnet_password_edit_text);
        identityEditor.setIdentityChangedListener(new IdentityEditorLayout.OnIdentityChangedListener() {
            @Override
            public void onIdentityChanged(Identity identity) {
                // Needs properties to be set by the time the identity changes.
                properties.setIdentity(identity);
            }
        });
        fontEditor = editorRootView.findViewById(R.id.telnet_font_editor_layout);
        fontEditor.setFragmentAndGroup(fragmentManager, group);
        charsetEditor = editorRootView.findViewById(R.id.telnet_charset_editor_layout);
        charsetEditor.setFragmentAndGroup(fragmentManager, group);
        // The charset underline is always hidden in this editor, unlike the premium-dependent
        // setting in the SSH editor.
        charsetEditor.setUnderlineVisibible(false);
    }

    /**
     * With no group an empty TelnetProperties is used, so the port hint falls back to 23;
     * properties must already be non-null.
     */
    public void loadProperties(GroupDBModel groupDBModel) {
        TelnetProperties groupTelnetProperties = null;
        if (groupDBModel != null) {
            Long id = groupDBModel.getIdInDatabase();
            groupTelnetProperties = TelnetGroupConfigPatcher.resolveTelnetProperties(id);
        } else {
            groupTelnetProperties = new TelnetProperties();
        }

        if (TextUtils.isEmpty(getPortText())) {
            setPortHint(groupTelnetProperties.getPort() != null ? groupTelnetProperties.getPort() : 23);
        }
        identityEditor.setMergeIdentity(groupTelnetProperties.getIdentity());
        // Group values fill in the charset and font only where the host's own values are missing.
        if (TextUtils.isEmpty(properties.getCharset())) {
            charsetEditor.setCharset(groupTelnetProperties.getCharset(), true);
        }
        if (properties.getFontSize() == null || TextUtils.isEmpty(properties.getColorScheme())) {
            fontEditor.setFontSizeAndColor(groupTelnetProperties.getColorScheme());
        }
    }

    public void setProperties(TelnetProperties properties) {
        this.properties = properties;
    }

    @Override
    public void applyConfig() {
        if (properties == null) {
            properties = new TelnetProperties();
        }

        // A null or 0 port keeps the field as it is so the hint stays visible; 2323 becomes the
        // text "2323".
        if (properties.getPort() != null && properties.getPort() != 0) {
            setPortText(String.format("%s", properties.getPort()));
        }
        // Called after the port so the base sets up font, charset and identity from the same
        // object.
        super.applyConfig();
    }

    public TelnetProperties getProperties() {
        saveProperties();
        return properties;
    }
}
