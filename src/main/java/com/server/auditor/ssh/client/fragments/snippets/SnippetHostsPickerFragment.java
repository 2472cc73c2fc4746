/*
 * Lets the user pick default target hosts for a snippet from the shared hosts-and-groups list. The
 * list is limited to SSH-type or untyped hosts that have SSH settings and do not use Mosh. Tapping
 * a host, or a group during selection, toggles it inside an action mode, and a select button
 * supplied from outside confirms the choice. onSelectClicked expands chosen groups to their hosts,
 * reuses existing link records for hosts already chosen and hands the result to the hosts
 * listener. The setters must be called before the fragment resumes, because onResume reads
 * selectedHosts and the action mode callbacks use the select button and the action mode listener.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.groups.BaseGroupsFragment;
import com.server.auditor.ssh.client.fragments.groups.HostListAdapter;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnippetHostsPickerFragment extends BaseGroupsFragment {

    private ActionModeListener listener;
    private Button selectButton;
    private SnippetEditFragment.OnHostsSelectedListener hostsListener;
    private SnippetItem snippetItem;
    private List<SnippetHostDBModel> selectedHosts;

    public void setSelectButton(Button button){
        selectButton = button;
        selectButton.setOnClickListener(this::onSelectClicked);
    }

    public void setHostsListener(SnippetEditFragment.OnHostsSelectedListener listener){
        hostsListener = listener;
    }

    public void setActionModeListener(ActionModeListener listener) {
        this.listener = listener;
    }

    public void setSnippet(SnippetItem snippetItem){
        this.snippetItem = snippetItem;
    }

    public void setSelectedHosts(List<SnippetHostDBModel> selectedItems){
        this.selectedHosts = selectedItems;
    }

    @Override
    protected List<Host> getHostList() {
        List<Host> baseHosts = super.getHostList();
        Iterator<Host> hostIterator = baseHosts.iterator();
        while (hostIterator.hasNext()){
            Host item = hostIterator.next();
            // A host stays only if its type is ssh or none, it has SSH properties and Mosh is off;
            // an ssh host with Mosh on is dropped.
            if (!(item.getType().equals(ConnectionType.ssh) || item.getType().equals(ConnectionType.none)) ||
                    item.getSshProperties() == null || item.getSshProperties().isUseMosh()){
                hostIterator.remove();
            }
        }

        return baseHosts;
    }

    @Override
    public void refreshView() {
        super.refreshView();

        if (getFloatingActionMenu() != null){
            getFloatingActionMenu().hideMenuButton(false);
        }
    }

    @Override
    public int getMenuResId() {
        return R.menu.grid_menu;
    }

    @Override
    public void onClick(int position, ItemCheckListener checkListener) {
        HostListAdapter.ListItem item = listItems.get(position);
        // 1 marks a group, anything else a host
        if (item.getItemType() == 1){
            // Outside selection, a group tap opens the group; during selection, it toggles the
            // group like a host.
            if (!actionModeHelper.isActive()) {
                openGroup((item.group != null)? item.group.getIdInDatabase() : null);
            }else{
                onHostClicked(position, checkListener);
            }
        }else{
            // A host tap always selects, starting the action mode first if needed.
            if (!actionModeHelper.isActive()){
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
            }
            onHostClicked(position, checkListener);
        }
    }

    private void onHostClicked(int position, ItemCheckListener checkListener){
        adapter.toggleSelection(position);
        checkListener.onSelectionChanged(adapter.isSelected(position), adapter.getHeaderId());
        // Deselecting the last item ends the action mode. Otherwise, invalidating the mode reruns
        // onPrepareActionMode, which refreshes the count and the button label.
        if (adapter.getSelectedCount() == 0){
            actionModeHelper.getActionMode().finish();
        }else{
            actionModeHelper.getActionMode().invalidate();
        }
    }

    /**
     * Turns selected positions into host ids. A host row gives its own id, and any other selected
     * row is treated as a group and contributes every host stored in it.
     */
    private void onSelectClicked(View view){
        List<Long> selectedIdsList = new ArrayList<>();

        // список id всех хостов
        for (Integer position : adapter.getSelectedPositions()) {
            HostListAdapter.ListItem item = listItems.get(position);
            if (item.getItemType() == 0){
                selectedIdsList.add(item.host.getId());
            }else{
                HostsDBAdapter hostsAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
                for (HostDBModel host : hostsAdapter.getItemsListByGroupId(item.group.getIdInDatabase())){
                    selectedIdsList.add(host.getIdInDatabase());
                }
            }
        }

        // Selection ends before the result is reported; the ids have already been gathered.
        if (actionModeHelper.isActive()){
            actionModeHelper.getActionMode().finish();
        }

        // убираем те, которые уже выбраны
        List<Long> idsToRemove = new ArrayList<>();
        List<SnippetHostDBModel> resultList = new ArrayList<>();
        // Hosts that are already linked keep their existing link object instead of getting a new
        // one.
        for (SnippetHostDBModel item : selectedHosts){
            if (selectedIdsList.contains(item.getHostId())){
                idsToRemove.add(item.getHostId());
                resultList.add(item);
            }
        }
        selectedIdsList.removeAll(idsToRemove);

        // создаем новые
        for (Long item : selectedIdsList){
            // A new link starts with 0 as its first argument and gets a snippet id only when a
            // snippet was given.
            SnippetHostDBModel model = new SnippetHostDBModel(0, item);
            if (snippetItem != null) {
                model.setSnippetId(snippetItem.getId());
            }
            resultList.add(model);
        }

        hostsListener.onHostsSelected(resultList);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Preselects only when nothing is selected yet, so returning to the fragment does not
        // toggle existing selections off again.
        if (adapter.getSelectedCount() == 0){
            for (SnippetHostDBModel item : selectedHosts){
                selectHost(item);
            }

            // The action mode starts only if at least one link was given, and the list is redrawn
            // to show the checks.
            if (selectedHosts.size() > 0){
                if (!actionModeHelper.isActive()){
                    actionModeHelper.start((AppCompatActivity) getActivity(), this);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    private void selectHost(SnippetHostDBModel item){
        // Toggles the first host row with the link's host id; a host that is not shown, for
        // example one removed by the filter, is not selected.
        for (int i = 0; i < listItems.size(); i++){
            HostListAdapter.ListItem listItem = listItems.get(i);
            if (listItem.getItemType() == 0 &&
                    listItem.host.getId() == item.getHostId()){
                adapter.toggleSelection(i);
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        int right = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int top = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        // The bottom padding also uses the top dimension, so top and bottom padding are equal.
        int bottom = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(right, top, right, bottom);
        adapter.setCompact(true);
        return view;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        listener.onActionModeStarted();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // This counts selected rows, so a selected group counts once, whatever its size.
        int count = adapter.getSelectedPositions().size();
        mode.setTitle(Integer.toString(count) + getString(R.string.selected));

        // A count of 2 gives the plural label and a count of 1 the singular.
        if (count > 1){
            selectButton.setText("set as default targets");
        }else{
            selectButton.setText("set as default target");
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        // Lets the host screen react when selection ends, pairing with onActionModeStarted.
        listener.onActionModeFinished();
    }
}
