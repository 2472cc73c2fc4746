/*
 * Builds its view in code: a status line above a list. onStart creates a new LanHostsFinder, and
 * its callbacks post their work onto the view's UI thread, so foundHosts and the adapter are
 * changed only there. onStop stops the finder. addHost appends to foundHosts and to the adapter
 * together, so a list position indexes both. A tap passes the chosen host to selectConnection and
 * pops the back stack.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.selection.HostSelectionFragment;
import com.server.auditor.ssh.client.fragments.nsd.LanHostsFinder;
import com.server.auditor.ssh.client.fragments.nsd.LoggingDiscoveryListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the hosts that announce themselves on the local network (DNS-SD / Bonjour);
 * picking one selects a connection to it.
 */
public class BonjourFragment extends HostSelectionFragment {

    /**
     * Runs parallel to the adapter's rows: entry i here backs row i of the list.
     */
    private final List<Host> foundHosts = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private LanHostsFinder finder;
    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getResources().getColor(R.color.white));

        statusView = new TextView(getActivity());
        // Converts 16 dp to pixels; at a density of 2.0 that is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        statusView.setPadding(padding, padding, padding, padding);
        statusView.setText(R.string.discovering_local_hosts);
        root.addView(statusView);

        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position is valid for foundHosts because each row was added together with its
            // host.
            selectConnection(foundHosts.get(position));
            getFragmentManager().popBackStack();
        });
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        finder = new LanHostsFinder(getActivity());
        finder.findLanHosts(new LoggingDiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Results that arrive after the view is gone are dropped. Posting runs addHost on
                // the UI thread rather than on the discovery callback's thread.
                if (getView() != null) {
                    getView().post(() -> addHost(serviceInfo));
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                super.onDiscoveryStopped(serviceType);
                if (getView() != null) {
                    // When discovery stops, the heading changes from the "discovering" text to the
                    // plain list title.
                    getView().post(() -> statusView.setText(R.string.local_hosts));
                }
            }
        });
    }

    @Override
    public void onStop() {
        if (finder != null) {
            // Clearing the field makes a later onStart start a fresh discovery instead of reusing
            // a stopped finder.
            finder.stop();
            finder = null;
        }
        super.onStop();
    }

    private void addHost(NsdServiceInfo serviceInfo) {
        // Services not yet resolved to an address are ignored. A null adapter means the view has
        // not been built.
        if (serviceInfo.getHost() == null || adapter == null) {
            return;
        }
        String address = serviceInfo.getHost().getHostAddress();
        String alias = serviceInfo.getServiceName();
        // Hosts are deduplicated by address. A second service from the same address is ignored,
        // and the first service name stays as the alias.
        for (Host host : foundHosts) {
            if (address.equals(host.getHost())) {
                return;
            }
        }
        // A port of 0 or below leaves the port unset (null); a reported port of 22 is kept as 22.
        SshProperties properties = new SshProperties(serviceInfo.getPort() > 0 ? serviceInfo.getPort() : null,
                null, null, null, null, null, null);
        foundHosts.add(new Host(address, alias, properties));
        adapter.add(String.format("%s (%s)", alias, address));
    }
}
