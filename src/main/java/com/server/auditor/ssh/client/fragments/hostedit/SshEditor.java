/*
 * Binds and drives the SSH section of the host editor on top of the shared base editor. bindViews
 * looks up each sub-editor and wires proxy and mosh so that each one hides the other. Without
 * premium access, it also sends taps on locked sections to onboarding. applyConfig copies an
 * SshProperties object into the sub-editors, and loadProperties fills hints and merged values from
 * the group's resolved settings. getProperties writes the form back, or drops it when the form is
 * disabled. properties must be set before loadProperties or the identity listener run; applyConfig
 * creates one if it is missing.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;
import com.server.auditor.ssh.client.widget.editors.AgentForwardingEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ChainingHostsEditorLayout;
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout;
import com.server.auditor.ssh.client.widget.editors.MoshEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ProxyEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;

public class SshEditor extends BaseConnectionEditor<SshProperties> {
    private ChainingHostsEditorLayout chainingHostsEditor;
    private SnippetEditorLayout snippetEditor;
    private ProxyEditorLayout proxyEditor;
    private AgentForwardingEditorLayout agentForwardingEditor;
    protected EnvironmentVariablesEditorLayout environmentVariablesEditor;
    private MoshEditorLayout moshEditor;

    public SshEditor(Context context, FragmentManager fragmentManager, GroupDBModel model, View editor) {
        super(context, fragmentManager, model, editor);
    }

    private void setPortHint(int port) {
        if (portEditText != null) {
            portEditText.setHint(Integer.toString(port));
        }
    }

    /**
     * Reconciles properties with the enabled flag before any field is read: a disabled form yields
     * null, and an enabled form with no object yet gets a fresh SshProperties.
     */
    private void saveProperties() {
        if (properties == null) {
            if (isFormEnabled()) {
                setProperties(new SshProperties());
            } else {
                return;
            }
        } else if (!isFormEnabled()) {
            properties = null;
            return;
        }
        // Empty port text stores null so the group or default port applies; the text "2222" stores
        // 2222.
        properties.setPort(!TextUtils.isEmpty(getPortText()) ?
                Integer.parseInt(getPortOrDefault()) : null);
        properties.setIdentity(identityEditor.getIdentity());
        // The agent forwarding and mosh editors write into the config object they were given in
        // applyConfig.
        agentForwardingEditor.applyToConfig();
        moshEditor.applyToConfig();
        identityEditor.refreshIdentity();
    }

    /**
     * Returns the typed port, or the SSH default string resource when the field is empty.
     */
    private String getPortOrDefault() {
        String port = portEditText.getText().toString();
        return TextUtils.isEmpty(port)
                ? context.getString(R.string.ssh_port_default_value)
                : port;
    }

    public void setChainingHostsVisibility(int visibility) {
        if (chainingHostsEditor != null) {
            chainingHostsEditor.setVisibility(visibility);
        }
    }

    @Override
    protected void bindViews(View rootView) {
        container = rootView.findViewById(R.id.expandable_ssh);
        portEditText = rootView.findViewById(R.id.ssh_port_edit_text);
        identityEditor = rootView.findViewById(R.id.ssh_identity_editor_layout);
        identityEditor.setFragmentAndGroup(fragmentManager, group);
        identityEditor.setFieldIds(true, R.id.ssh_username_edit_text, R.id.ssh_password_edit_text);
        // Reads properties when the identity changes, so properties must be set by then.
        identityEditor.setIdentityChangedListener(identity -> properties.setIdentity(identity));
        chainingHostsEditor = rootView.findViewById(R.id.ssh_chaining_hosts_editor_layout);
        chainingHostsEditor.setFragmentManager(fragmentManager);
        snippetEditor = rootView.findViewById(R.id.ssh_snippet_editor_layout);
        snippetEditor.setFragmentAndGroup(fragmentManager, group);
        proxyEditor = rootView.findViewById(R.id.ssh_proxy_editor_layout);
        proxyEditor.setFragmentAndGroup(fragmentManager, group);
        // The lambda reads moshEditor when it fires, not when it is registered, so assigning
        // moshEditor further down is enough.
        proxyEditor.setOnProxyEnabledListener(isActive ->
                moshEditor.setVisibility(isActive ? View.GONE : View.VISIBLE)
        );
        environmentVariablesEditor = rootView.findViewById(R.id.ssh_environment_variables);
        environmentVariablesEditor.setFragmentManager(fragmentManager);
        fontEditor = rootView.findViewById(R.id.ssh_font_editor_layout);
        fontEditor.setFragmentAndGroup(fragmentManager, group);
        charsetEditor = rootView.findViewById(R.id.ssh_charset_editor_layout);
        charsetEditor.setFragmentAndGroup(fragmentManager, group);
        // The charset underline is shown only with premium access.
        charsetEditor.setUnderlineVisibible(AppSettings.getInstance().hasPremiumAccess());

        agentForwardingEditor = rootView.findViewById(R.id.agent_forwarding_editor_layout);
        moshEditor = rootView.findViewById(R.id.mosh_editor_layout);
        moshEditor.setOnMoshEnabledListener(isEnabled ->
            proxyEditor.setVisibilityProxyLayout(isEnabled ? View.GONE : View.VISIBLE)
        );

        if (!AppSettings.getInstance().hasPremiumAccess()) {
            // Each locked feature opens the onboarding screen with its feature code
            snippetEditor.setOnClickListener(view -> {
                // The cast requires the tapped view's context to be an Activity.
                OnboardingActivity.start((Activity) view.getContext(), 100);
            });
            agentForwardingEditor.setOnClickListener(view -> {
                OnboardingActivity.start((Activity) view.getContext(), 101);
            });
            chainingHostsEditor.setOnClickListener(view -> {
                OnboardingActivity.start((Activity) view.getContext(), 102);
            });
            proxyEditor.setOnClickListener(view -> {
                OnboardingActivity.start((Activity) view.getContext(), 103);
            });
            environmentVariablesEditor.setOnClickListener(view -> {
                OnboardingActivity.start((Activity) view.getContext(), 107);
            });
        }
    }

    /**
     * Requires properties to be non-null, because it reads the host's own charset, font size and
     * color scheme. With no group it compares against an empty SshProperties, so the port hint
     * falls back to 22.
     */
    public void loadProperties(GroupDBModel groupDBModel) {
        SshProperties groupSshProperties = null;
        if (groupDBModel != null) {
            Long id = groupDBModel.getIdInDatabase();
            groupSshProperties = SshGroupConfigPatcher.resolveSshProperties(id);
        } else {
            groupSshProperties = new SshProperties();
        }

        // Only an empty port field gets a hint; typed text is left alone.
        if (TextUtils.isEmpty(getPortText())) {
            setPortHint(groupSshProperties.getPort() != null ? groupSshProperties.getPort() : 22);
        }
        identityEditor.setMergeIdentity(groupSshProperties.getIdentity());
        // The group's charset and color scheme fill in only where the host has no value of its
        // own.
        if (TextUtils.isEmpty(properties.getCharset())) {
            charsetEditor.setCharset(groupSshProperties.getCharset(), true);
        }
        if (properties.getFontSize() == null || TextUtils.isEmpty(properties.getColorScheme())) {
            fontEditor.setFontSizeAndColor(groupSshProperties.getColorScheme());
        }
        snippetEditor.setMergeStartupSnippet(groupSshProperties.getStartupSnippet());
        proxyEditor.setMergeProxy(groupSshProperties.getProxy());
    }

    public void setChainingHost(ChainingHost chainingHost) {
        if (chainingHostsEditor != null) {
            chainingHostsEditor.setChainingHost(chainingHost);
        }
    }

    public void setEditedHost(Host host) {
        chainingHostsEditor.setEditedHost(host);
    }

    public void setProperties(SshProperties properties) {
        this.properties = properties;
    }

    public void setMoshVisibility(int visibility) {
        if (moshEditor != null) {
            moshEditor.setVisibility(visibility);
        }
    }

    /**
     * Does nothing unless the user visibility flow was taken, premium access is present and the
     * chaining editor is bound.
     */
    public void setChainingHostsEnabled(boolean enabled) {
        boolean isUserVisibilityFlowTaken = AppSettings.getInstance().isUserVisibilityFlowTaken();
        if (isUserVisibilityFlowTaken && AppSettings.getInstance().hasPremiumAccess() && chainingHostsEditor != null) {
            chainingHostsEditor.setEnabled(enabled);
        }
    }

    @Override
    public void applyConfig() {
        // Creating an empty object here lets a new host be shown, and later lets loadProperties
        // and the identity listener read properties.
        if (properties == null) {
            properties = new SshProperties();
        }

        // A null or 0 port leaves the field untouched so its hint shows; 2222 becomes the text
        // "2222".
        if (properties.getPort() != null && properties.getPort() != 0) {
            setPortText(String.format("%s", properties.getPort()));
        }
        snippetEditor.setConfig(properties);
        snippetEditor.setStartupSnippet(properties.getStartupSnippet(), false, false);
        proxyEditor.setConfig(properties);
        proxyEditor.setProxy(properties.getProxy(), false, false);
        moshEditor.setConfig(properties);
        agentForwardingEditor.setConfig(properties);
        /*
         * Proxy and mosh exclude each other: an enabled one hides the other
         */
        proxyEditor.setVisibilityProxyLayout(moshEditor.isMoshEnabled() ? View.GONE : View.VISIBLE);
        moshEditor.setVisibility(proxyEditor.hasProxy() ? View.GONE : View.VISIBLE);
        environmentVariablesEditor.setConfig(properties);
        environmentVariablesEditor.setVariables(properties.getEnvironmentVariables());
        // Runs last, so the base font, charset and identity setup works on the same object, with a
        // font size of 0 turned into null.
        super.applyConfig();
    }

    public void setHostAddress(String hostAddress) {
        if (chainingHostsEditor != null) {
            chainingHostsEditor.setHost(hostAddress);
        }
    }

    /**
     * Saves the form first, so the result is null whenever the form is disabled.
     */
    public SshProperties getProperties() {
        saveProperties();
        return properties;
    }

    public boolean isFormEnabled() {
        return isEnabled();
    }
}
