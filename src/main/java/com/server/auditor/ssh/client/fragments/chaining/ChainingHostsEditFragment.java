/*
 * Edits an ordered list of hosts chained in front of a final host, which is identified by
 * hostname. The arguments carry that hostname, an optional existing ChainingHost and the host
 * being edited. onCreate copies the chain's hosts into a list that is kept in step with the
 * adapter. A ChainingHostPicker stores the chosen host in pickedHost, and setupViews inserts it at
 * the front of the list the next time the view is built. save writes the list into the
 * ChainingHost, reports it to the listener and pops the back stack.
 */
package com.server.auditor.ssh.client.fragments.chaining;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.chaining.HostListAdapter;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.fragments.editor.EditorFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.ChainingHostPicker;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class ChainingHostsEditFragment extends EditorFragment implements TitledFragment {

    public interface ChainingHostListener {

        void onChainingHostChanged(ChainingHost chainingHost);

    }

    /**
     * Argument keys read back in onCreate; each one is read only if present.
     */
    private static final String HOST_KEY = "bundle_host_key";
    private static final String CHAINING_HOSTS_KEY = "bundle_chaining_hosts_key";
    private static final String EDITED_HOST_KEY = "bundle_edited_host";

    private HostListAdapter adapter;
    /**
     * Set by the picker callback and consumed and cleared in setupViews, so a pick joins the list
     * only when the view is rebuilt.
     */
    private Host pickedHost;
    private Host editedHost;
    /**
     * The chain being edited. Entries are added to or cleared from both this list and the adapter
     * together.
     */
    private List<Host> hosts = new ArrayList<>();
    private Button clearAllButton;
    private TextView connectionToView;
    private String hostName;
    private ChainingHost chainingHost;
    private ChainingHostListener listener;

    public static ChainingHostsEditFragment newInstance(@NonNull String hostname, @Nullable ChainingHost chainingHost, @Nullable Host editedHost) {
        ChainingHostsEditFragment fragment = new ChainingHostsEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString(HOST_KEY, hostname);
        bundle.putParcelable(CHAINING_HOSTS_KEY, chainingHost);
        bundle.putParcelable(EDITED_HOST_KEY, editedHost);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Passes the picker the hosts to leave out: the edited host, unless it is already in the
     * chain, plus every chained host. It also relabels the connection with the first chained host,
     * or with the final hostname when the chain is empty.
     */
    private void updatePicker(ChainingHostPicker hostPicker) {
        List<Host> exclude = new ArrayList<>();
        if (editedHost != null && !hosts.contains(editedHost)) {
            exclude.add(editedHost);
        }
        exclude.addAll(hosts);
        hostPicker.setHosts(exclude);
        if (connectionToView != null) {
            connectionToView.setText(String.format(getString(R.string.chaining_connection_to),
                        hosts.isEmpty() ? hostName : hosts.get(0).getReadableHostname()));
        }
    }

    private void setupViews(View view) {
        final ChainingHostPicker hostPicker = new ChainingHostPicker(
                getActivity(), getFragmentManager(), R.id.content_frame, host -> pickedHost = host);
        hostPicker.inflateInto((ViewGroup) view.findViewById(R.id.host_picker_root));

        final ExpandableLinearLayout mLayout = (ExpandableLinearLayout) view.findViewById(R.id.expandable_layout);
        mLayout.setDuration(500);
        mLayout.initLayout();
        // The closed position is taken right after initLayout, so collapse in the clear-all
        // handler returns the layout to this starting size.
        mLayout.setClosePosition(mLayout.getCurrentPosition());

        // A host picked before this view was rebuilt goes to the front of the chain and is then
        // cleared, so it is not added twice.
        if (pickedHost != null) {
            hosts.add(0, pickedHost);
            adapter.addHost(pickedHost);
            pickedHost = null;
        }

        connectionToView = (TextView) view.findViewById(R.id.connectionToTextView);
        // Starts with the final hostname; updatePicker below replaces it with the first chained
        // host when there is one.
        connectionToView.setText(String.format(getString(R.string.chaining_connection_to), hostName));

        updatePicker(hostPicker);

        RecyclerView hostsRecyclerView = (RecyclerView) view.findViewById(R.id.hostsRecyclerView);

        hostsRecyclerView.setItemAnimator(new jp.wasabeef.recyclerview.animators.FadeInAnimator());
        hostsRecyclerView.getItemAnimator().setAddDuration(500);
        hostsRecyclerView.getItemAnimator().setRemoveDuration(500);
        hostsRecyclerView.getItemAnimator().setMoveDuration(500);
        hostsRecyclerView.getItemAnimator().setChangeDuration(500);
        hostsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        hostsRecyclerView.setAdapter(adapter);

        TextView finalHostTextView = (TextView) view.findViewById(R.id.finalHostTextView);
        finalHostTextView.setText(hostName);

        clearAllButton = (Button) view.findViewById(R.id.clearAllButton);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout when the chain
        // is empty.
        if (hosts.size() > 0) {
            clearAllButton.setVisibility(View.VISIBLE);
        } else {
            clearAllButton.setVisibility(View.INVISIBLE);
        }
        // Empties both the list and the adapter, releases those hosts from the picker's exclusion
        // list, collapses the expandable section and hides the button.
        clearAllButton.setOnClickListener(view1 -> {
            hosts.clear();
            adapter.clear();
            updatePicker(hostPicker);
            mLayout.collapse();
            clearAllButton.setVisibility(View.INVISIBLE);
        });
    }

    public void setListener(ChainingHostListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isInputEmpty() {
        // Always returns false, whatever the chain holds.
        return false;
    }

    @Override
    protected void save() {
        // With a listener set, the existing ChainingHost is updated, or a new one with a null
        // first argument is built from the list, before it is reported.
        if (listener != null) {
            if (chainingHost != null) {
                chainingHost.setHostList(hosts);
            } else {
                chainingHost = new ChainingHost(null, hosts);
            }
            listener.onChainingHostChanged(chainingHost);
        }
        chainingHost.setHostList(hosts);
        getFragmentManager().popBackStack();
    }

    @Override
    public void bindInput() {
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_chain;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every argument is optional, and a missing key leaves hostName, chainingHost or
        // editedHost null.
        if (getArguments() != null) {
            if (getArguments().containsKey(HOST_KEY)) {
                hostName = getArguments().getString(HOST_KEY);
            }
            if (getArguments().containsKey(CHAINING_HOSTS_KEY)) {
                chainingHost = getArguments().getParcelable(CHAINING_HOSTS_KEY);
            }
            if (getArguments().containsKey(EDITED_HOST_KEY)) {
                editedHost = getArguments().getParcelable(EDITED_HOST_KEY);
            }
        }
        // Seeds the editable list from the existing chain; without one, the chain starts empty.
        if (chainingHost != null) {
            hosts.addAll(chainingHost.getHostList());
        }

        // The adapter is created once per fragment instance in onCreate, so it and the hosts list
        // survive view rebuilds in onCreateView.
        adapter = new HostListAdapter(getContext());
        adapter.setHosts(hosts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.chaining_hosts_edit_fragment, container, false);
        setupViews(view);
        return wrapContent(view);
    }
}
