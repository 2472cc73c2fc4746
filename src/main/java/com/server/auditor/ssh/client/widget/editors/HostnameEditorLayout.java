/*
 * Edits a host address, reports each text change to a chain-state listener, and lets the user pick
 * a host found on the local network. Each text change calls onChainStateChanged with whether the
 * address passes SshUriUtils.isValidSshHost. The text is passed only when it is valid, and an
 * empty string otherwise. The search button is hidden when AppSettings disables local host search;
 * otherwise it opens BonjourFragment over content_frame. A picked host's connection goes to the
 * OnUriParsedListener if one is set. setFragmentManager is needed before the search button is
 * used, and setOnChainStateChangedListener before any text change, including one made by
 * setHostname.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.dialogs.BonjourFragment;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.selection.HostSelectionFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.SshUriUtils;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;

public class HostnameEditorLayout extends LinearLayout {

    private View itemView;

    private MaterialEditText hostEditText;

    private View searchLocalHostsButton;

    private EditTextValidator hostnameValidator;

    private FragmentManager fragmentManager;

    /**
     * Optional receiver of hosts picked in the local search; picks are dropped while it is null.
     */
    @Nullable
    private OnUriParsedListener uriParsedListener = null;
    private OnChainStateChangedListener onChainStateChangedListener;

    public HostnameEditorLayout(Context context) {
        super(context);
        initViews();
    }

    public HostnameEditorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HostnameEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        itemView = LayoutInflater.from(getContext()).inflate(R.layout.hostname_editor_item_layout, this);

        final AppSettings settings = AppSettings.getInstance();
        hostEditText = itemView.findViewById(R.id.host_edit_text);
        searchLocalHostsButton = itemView.findViewById(R.id.search_local_hosts_image_button);

        // The button stays wired even when it is hidden below, so a hidden button simply never
        // receives clicks.
        searchLocalHostsButton.setOnClickListener(HostnameEditorLayout.this::onSearchLocalHostsClicked);

        if (!settings.isLocalHostSearchEnabled()) {
            searchLocalHostsButton.setVisibility(GONE);
        }

        hostnameValidator = new EditTextValidator(hostEditText);

        // Registered in initViews, so it runs ahead of any watcher later added through
        // addTextWatcher.
        hostEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text "host1" when valid gives (true, "host1"); an empty or invalid text
                // gives (false, "").
                onChainStateChangedListener.onChainStateChanged(isHostnameValid(), isHostnameValid() ? String.valueOf(s) : "");
            }
        });

    }

    /**
     * The picker replaces content_frame and is put on the back stack so Back returns to this
     * editor.
     */
    private void onSearchLocalHostsClicked(View view) {
        BonjourFragment bonjourFragment = new BonjourFragment();
        bonjourFragment.setListener(this::onHostSelected);

        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, bonjourFragment)
                .addToBackStack((String) null)
                .commit();
    }

    /**
     * Reads the selection from the picker fragment and hands it on.
     */
    private void onHostSelected(HostSelectionFragment hostSelectionFragment) {
        Connection connection = hostSelectionFragment.getSelectedConnection();

        if (uriParsedListener != null) {
            uriParsedListener.onConnectionParsed(connection);
        }
    }

    private boolean isHostnameValid() {
        String address = hostEditText.getText().toString();
        return !TextUtils.isEmpty(address) && SshUriUtils.isValidSshHost(address);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        hostEditText.addTextChangedListener(textWatcher);
    }

    /**
     * The format check runs only if the required check passes. An empty field therefore reports
     * required_field, and a non-empty invalid host reports error_incorrect_format.
     */
    public boolean validateFields() {
        return hostnameValidator.validate(R.string.required_field, field -> !TextUtils.isEmpty(field))
                && hostnameValidator.validate(R.string.error_incorrect_format, SshUriUtils::isValidSshHost);
    }

    public String getHostname() {
        if (hostEditText == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }

        return hostEditText.getText().toString();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * setText fires the text watchers, so the chain-state listener is notified of the new value.
     */
    public void setHostname(String hostname) {
        if (hostEditText == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }

        hostEditText.setText(hostname);
    }


    public void setOnChainStateChangedListener(OnChainStateChangedListener onChainStateChangedListener) {
        this.onChainStateChangedListener = onChainStateChangedListener;
    }

    public interface OnUriParsedListener {
        void onConnectionParsed(Connection connection);
    }

    public void setOnUriParsed(@Nullable OnUriParsedListener uriParsedListener) {
        this.uriParsedListener = uriParsedListener;
    }
    /**
     * Receives the validity of the current address and the address itself, or an empty string when
     * invalid.
     */
    public interface OnChainStateChangedListener {
        void onChainStateChanged(boolean isChainValid, String chain);
    }

}
