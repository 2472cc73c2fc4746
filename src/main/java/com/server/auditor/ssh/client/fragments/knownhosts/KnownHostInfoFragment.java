/*
 * Shows details of one known host: its address, its key, and the aliases of saved hosts whose
 * address matches it. newInstance packs the KnownHost into the arguments, and onCreateView reads
 * it back and fills the views. onCreateView also posts a BooleanFlag(false) event, which
 * onDestroyView balances with BooleanFlag(true).
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.layout.BaseScrollWithBgFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.utils.EventBusProvider;

public class KnownHostInfoFragment extends BaseScrollWithBgFragment implements TitledFragment {

    public static KnownHostInfoFragment newInstance(@NonNull KnownHost knownHost) {
        Bundle args = new Bundle();
        // onCreateView reads the same key back, so the two strings must stay in step.
        args.putParcelable("known_host_key", knownHost);
        KnownHostInfoFragment fragment = new KnownHostInfoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.known_host_info_fragment, parent, false);
        KnownHost param = getArguments().getParcelable("known_host_key");

        // Fails fast when the arguments hold no KnownHost under that key.
        if (param == null)
            throw new IllegalArgumentException("KnownHost may not be null");


        TextView titleGroupView = (TextView) root.findViewById(R.id.editForTitleOfKnownHost);
        TextView hrefView = (TextView) root.findViewById(R.id.editForKnownHostKey);
        TextView hostsView = (TextView) root.findViewById(R.id.editHostsForKnownHost);

        // Square brackets are stripped for display, so "[example.com]:2222" becomes
        // "example.com:2222".
        titleGroupView.setText(param.getHost().replace("[", "").replace("]", ""));
        hrefView.setText(param.getKey());

        // Keeps the part before the first colon and drops the brackets. For example,
        // "[example.com]:2222" becomes "example.com" for comparing with saved host addresses.
        String findingHost = param.getHost().split(":")[0].replace("[", "").replace("]", "");
        for (Host host : AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter()) {
            if (findingHost.equals(host.getHost()) && !TextUtils.isEmpty(host.getAlias())) {
                // The first matching alias sets the text and reveals the hosts row. Later matches
                // are appended after a comma, giving for example "web, db".
                if (hostsView.getText().toString().isEmpty()) {
                    hostsView.setText(host.getAlias());
                    root.findViewById(R.id.hostsLayout).setVisibility(View.VISIBLE);
                } else {
                    if (!TextUtils.isEmpty(host.getAlias())) {
                        hostsView.setText(String.format("%s, %s", hostsView.getText(), host.getAlias()));
                    }
                }
            }
        }

        // Posted on each view creation and reversed by the true flag in onDestroyView, so the two
        // posts must stay paired.
        EventBusProvider.getEventBus().post(new BooleanFlag(false));

        return wrapContent(root);
    }

    @Override
    public int getTitleResId() {
        return R.string.known_hosts_title;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusProvider.getEventBus().post(new BooleanFlag(true));
    }
}
