/*
 * Shows the SSH proxy attached to a connection config and, for logged-in users with pro access,
 * lets them attach one through a proxy editor fragment or detach it. setConfig supplies the
 * SshProperties object that setProxy writes into, and setFragmentAndGroup supplies the fragment
 * manager and an optional parent group. A proxy inherited from that group is shown only as hint
 * text through setMergeProxy and is never written into the config. The attach and detach buttons
 * swap by a flip animation, and each real change is reported to the optional listener as enabled
 * or disabled.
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
import com.server.auditor.ssh.client.fragments.proxy.ProxyEditFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;

public class ProxyEditorLayout extends ConstraintLayout {

    private TextView premiumTitle;
    private TextView proxyTextView;
    private TextView fieldLabel;
    private ConstraintLayout proxyLayout;
    private ConstraintLayout root;
    private ImageButton detachButton;
    private ImageButton attachButton;
    private FragmentManager fragmentManager;
    private SshProperties config;
    private final Context context;
    private RelativeLayout flipLayout;
    private GroupDBModel group;
    private OnProxyEnabledListener listener;

    /**
     * With animation, the flip runs from attach to detach and is reversed when the proxy is null.
     * Without animation, only a present proxy swaps the buttons; a null proxy leaves their
     * visibility as it is.
     */
    private void animateProxyState(Proxy proxy, boolean animated) {
        if (animated) {
            FlipAnimation flipAnimation = new FlipAnimation(attachButton, detachButton);
            if (proxy == null) {
                flipAnimation.reverse();
            }
            flipLayout.startAnimation(flipAnimation);
        } else {
            if (proxy != null) {
                attachButton.setVisibility(View.GONE);
                detachButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private class ProxyClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Tapping the row or the attach button opens the editor. Detaching clears the config's
            // proxy with a flip; then, if a group is known, the group's inherited proxy is shown
            // as a hint, which setMergeProxy allows now that the config holds none.
            switch (v.getId()) {
                case R.id.ssh_proxy_layout:
                case R.id.ssh_attach_proxy_button:
                    showProxyChooser();
                    break;
                case R.id.ssh_detach_proxy_button:
                    setProxy(null, false, true);
                    if (group != null)
                        loadProxyFromGroup();
                    break;
            }
        }
    }

    public ProxyEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        root = (ConstraintLayout) LayoutInflater.from(this.context).inflate(R.layout.proxy_editor_item_layout, this);
        proxyLayout = root.findViewById(R.id.ssh_proxy_layout);
        fieldLabel = root.findViewById(R.id.proxy_field_label);
        proxyTextView = root.findViewById(R.id.ssh_proxy_text_view);
        premiumTitle = root.findViewById(R.id.premium_title);
        flipLayout = root.findViewById(R.id.ssh_flip_animation_proxy_layout);
        attachButton = root.findViewById(R.id.ssh_attach_proxy_button);
        detachButton = root.findViewById(R.id.ssh_detach_proxy_button);

        // Without login and pro access, only the attach button reacts, by starting onboarding; the
        // row and the detach button get no listener.
        if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().hasProAccess()) {
            premiumTitle.setVisibility(GONE);
            fieldLabel.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_text_color));
            attachButton.setBackgroundResource(R.drawable.circle_btn_selector);
            ProxyClickListener clickListener = new ProxyClickListener();
            proxyLayout.setOnClickListener(clickListener);
            attachButton.setOnClickListener(clickListener);
            detachButton.setOnClickListener(clickListener);
        } else {
            premiumTitle.setVisibility(VISIBLE);
            attachButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            fieldLabel.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_inactive_text_color));
            attachButton.setOnClickListener((v) -> {
                OnboardingActivity.start((Activity) v.getContext(), 103);
            });
        }
    }

    private void loadProxyFromGroup() {
        // Resolves the effective SSH properties for the group's id and takes only their proxy,
        // which may be null.
        Proxy proxyFromGroup = SshGroupConfigPatcher.resolveSshProperties(group.getIdInDatabase()).getProxy();
        setMergeProxy(proxyFromGroup);
    }

    public void setFragmentAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    protected void showProxyChooser() {
        // The editor starts from the config's current proxy, so setConfig must have run. A null
        // result leaves the config unchanged.
        ProxyEditFragment proxyEditFragment = ProxyEditFragment.newInstance(config.getProxy());
        proxyEditFragment.setListener((proxy) -> {
            if (proxy != null) {
                setProxy(proxy, false, true);
            }
        });
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, proxyEditFragment)
                .addToBackStack((String) null)
                .commit();
    }

    public boolean hasProxy() {
        return config != null && config.getProxy() != null;
    }

    public void setConfig(SshProperties config) {
        this.config = config;
    }

    public void setMergeProxy(Proxy proxy) {
        // The inherited value is shown only when the config has no proxy of its own, so an
        // explicit proxy is never masked by the group's.
        if (config == null || config.getProxy() == null) {
            setProxy(proxy, true, false);
        }
    }

    public void setOnProxyEnabledListener(OnProxyEnabledListener listener) {
        this.listener = listener;
    }

    public void setProxy(Proxy proxy, boolean asCreateHint, boolean animated) {
        // Hint mode with a proxy only sets hint text and returns, leaving the config, text, tag
        // and buttons untouched. A proxy with host h and port 22 reads h:22; a port of 0 or below
        // omits the port.
        if (asCreateHint && proxy != null) {
            String proxyString = proxy.getHost();
            if (proxy.getPort() > 0) {
                proxyString = proxyString.concat(":").concat(String.valueOf(proxy.getPort()));
            }
            proxyTextView.setHint(proxyString);
            return;
        }
        // Reaching here clears any inherited hint. A hint call with a null proxy also lands here:
        // it clears the text without writing the config or notifying the listener.
        proxyTextView.setHint("");
        if (!asCreateHint) {
            config.setProxy(proxy);
            if (listener != null) {
                listener.onProxyEnabledChanged(proxy != null);
            }
        }

        if (proxy != null) {
            String proxyString = proxy.getHost();
            if (proxy.getPort() > 0) {
                proxyString = proxyString.concat(":").concat(String.valueOf(proxy.getPort()));
            }
            proxyTextView.setText(proxyString);
            // The tag keeps the proxy object; clearing the text leaves any earlier tag in place.
            proxyTextView.setTag(proxy);
        } else {
            proxyTextView.setText("");
        }

        animateProxyState(proxy, animated);
    }

    public void setVisibilityProxyLayout(int visibility) {
        root.setVisibility(visibility);
    }

    public interface OnProxyEnabledListener {

        void onProxyEnabledChanged(boolean isEnabled);
    }
}
