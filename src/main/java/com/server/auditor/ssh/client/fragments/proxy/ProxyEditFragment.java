/*
 * Edits an existing proxy or creates a new one, then hands the result back through
 * ProxySavedListener. newInstance stores the proxy in the arguments, onCreate reads it back, and
 * onCreateView builds the spinner, host, port and identity views, fills them and attaches
 * validators, in that order. save validates with visible errors, pops the back stack and passes a
 * Proxy rebuilt from the current view values to the listener, so setListener must be called before
 * save runs. Edits to host or port invalidate the options menu, and isEmpty reports invalid input
 * as empty.
 */
package com.server.auditor.ssh.client.fragments.proxy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.fragments.editor.EditorMenuFragment;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.SshUriUtils;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

import java.util.Arrays;

public class ProxyEditFragment extends EditorMenuFragment implements TitledFragment{

    /**
     * Null in create mode; otherwise the proxy from the arguments, whose identity the
     * identity-changed callback overwrites in place.
     */
    private Proxy proxy;
    private Spinner proxyTypeSpinner;
    private MaterialEditText hostEdit;
    private MaterialEditText portEdit;
    private IdentityEditorLayout identityEditor;
    private EditTextValidator hostValidator;
    private EditTextValidator portValidator;
    /**
     * Identity picked in create mode; populateFields gives it back to the identity editor when the
     * view is rebuilt.
     */
    private Identity identity;
    private ProxySavedListener listener;

    /**
     * A null proxy still stores the key, so onCreate reads back null and the fragment runs in
     * create mode with the "new proxy" title.
     */
    public static ProxyEditFragment newInstance(Proxy proxy) {
        Bundle args = new Bundle();
        args.putParcelable("proxy_key", proxy);
        ProxyEditFragment fragment = new ProxyEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initProxyTypeSpinner(View view) {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.headerspiner, Arrays.asList(getResources().getStringArray(R.array.proxy_type)));
        spinnerAdapter.setDropDownViewResource(R.layout.simple_list_item);
        proxyTypeSpinner = (Spinner) view.findViewById(R.id.choose_proxy_type);
        proxyTypeSpinner.setAdapter(spinnerAdapter);
    }

    private void populateFields() {
        if (proxy != null) {
            // Spinner position 0 means http and 1 means socks, matching buildProxy, so any
            // non-socks type keeps the default position 0.
            if (proxy.getType() == ProxyType.socks) {
                proxyTypeSpinner.setSelection(1);
            }
            hostEdit.setText(proxy.getHost());
            portEdit.setText(String.valueOf(proxy.getPort()));
            if (proxy.getIdentity() != null) {
                identityEditor.setIdentity(proxy.getIdentity(), false, false);
            }
        } else {
            identityEditor.setIdentity(identity, false, false);
        }
    }

    private void initValidators() {
        hostValidator = new EditTextValidator(hostEdit);
        portValidator = new EditTextValidator(portEdit);
    }

    /**
     * The checks short-circuit in order, so the format error only shows for a non-empty host and
     * the port is checked only after the host passes.
     */
    private boolean validateWithErrors() {
        return hostValidator.validate(R.string.required_field, nonEmptyFieldValidator)
                && hostValidator.validate(R.string.error_incorrect_format, sshFormatValidator)
                && portValidator.validate(R.string.error_incorrect_port, portRangeValidator);
    }

    /**
     * Runs the same checks as validateWithErrors but shows no messages, so isEmpty can poll it on
     * every menu rebuild.
     */
    private boolean isValid() {
        return hostValidator.validate(nonEmptyFieldValidator)
                && hostValidator.validate(sshFormatValidator)
                && portValidator.validate(portRangeValidator);
    }

    private Proxy buildProxy() {
        ProxyType type = ProxyType.socks;
        if (proxyTypeSpinner.getSelectedItemPosition() == 0) {
            type = ProxyType.http;
        }
        String host = hostEdit.getText().toString();
        // An empty port falls back to 80, so "" gives 80 and "2222" gives 2222.
        int port = TextUtils.isEmpty(portEdit.getText().toString()) ? 80 : Integer.parseInt(portEdit.getText().toString());
        Identity identity = identityEditor.getIdentity();
        return new Proxy(type, host, port, identity);
    }

    public interface ProxySavedListener {
        void onProxySaved(Proxy proxy);
    }

    private final Validator<String> sshFormatValidator = new Validator<String>() {
        @Override
        public boolean test(String host) {
            return SshUriUtils.isValidSshHost(host);
        }
    };

    private final Validator<String> nonEmptyFieldValidator = new Validator<String>() {
        @Override
        public boolean test(String host) {
            return !TextUtils.isEmpty(host);
        }
    };

    private final Validator<String> portRangeValidator = new Validator<String>() {
        @Override
        public boolean test(String port) {
            // An empty port passes because buildProxy supplies 80; "8080" passes, and "70000"
            // fails because it is not below 65536.
            return TextUtils.isEmpty(port) || Integer.valueOf(port) < 65536;
        }
    };

    @Override
    public boolean isEmpty() {
        return !isValid();
    }

    @Override
    public void addChangeListeners() {
        // One watcher serves both fields and rebuilds the options menu on every keystroke, so the
        // menu follows isEmpty as the user types.
        SimpleTextWatcher textWatcherForValidation = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getActivity().invalidateOptionsMenu();
            }
        };
        hostEdit.addTextChangedListener(textWatcherForValidation);
        portEdit.addTextChangedListener(textWatcherForValidation);
    }

    @Override
    public int getTitleResId() {
        return (proxy != null)? R.string.proxy_edit : R.string.proxy_new;
    }

    @Override
    protected void save() {
        if (!validateWithErrors()) return;
        // The proxy is built after the pop, from the view references still held in the fields.
        getFragmentManager().popBackStack();
        listener.onProxySaved(buildProxy());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("proxy_key")) {
            proxy = getArguments().getParcelable("proxy_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.proxy_edit_fragment, container, false);
        initProxyTypeSpinner(v);
        hostEdit = (MaterialEditText) v.findViewById(R.id.editForHostOfProxy);
        portEdit = (MaterialEditText) v.findViewById(R.id.editForPortOfProxy);
        identityEditor = (IdentityEditorLayout) v.findViewById(R.id.identity_editor_layout);
        identityEditor.setFragmentAndGroup(getFragmentManager(), null);
        // With an existing proxy the new identity goes straight into that object; otherwise it is
        // kept in the identity field for populateFields.
        identityEditor.setIdentityChangedListener(new IdentityEditorLayout.OnIdentityChangedListener() {
            @Override
            public void onIdentityChanged(Identity identity) {
                if (proxy != null) {
                    proxy.setIdentity(identity);
                } else {
                    ProxyEditFragment.this.identity = identity;
                }
            }
        });
        // populateFields needs the spinner, both edits and the identity editor, so it must run
        // after the lookups above.
        populateFields();
        initValidators();
        return setWhiteBackground(v);
    }

    public void setListener(ProxySavedListener listener) {
        this.listener = listener;
    }
}
