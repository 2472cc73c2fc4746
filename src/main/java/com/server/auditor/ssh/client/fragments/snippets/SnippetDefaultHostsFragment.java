/*
 * Embeds a SnippetHostsPickerFragment as a child and shows a button bar under it while the
 * picker's action mode is active. setHosts, setSnippetItem and setListener must be called before
 * the view is created, because onViewCreated hands their values to a new picker. It also passes
 * this fragment as the picker's ActionModeListener and the bar's button as its select button. The
 * picker's start and finish callbacks then add the bar to the picker container or clear that
 * container.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

public class SnippetDefaultHostsFragment extends Fragment implements TitledFragment, ActionModeListener {

    private SnippetItem snippetItem;
    private List<SnippetHostDBModel> hosts;
    private ViewGroup pickerContainer;
    private ViewGroup buttonSetView;
    private SnippetEditFragment.OnHostsSelectedListener listener;

    @Override
    public void onActionModeStarted() {
        // The bar is added only when no view with this id is already under the container.
        if (pickerContainer.findViewById(R.id.bottom_snippet_container) == null) {
            pickerContainer.addView(buttonSetView);
        }
    }

    @Override
    public void onActionModeFinished() {
        // Clears every child of the container, the button bar included.
        pickerContainer.removeAllViews();
        if (pickerContainer.getChildCount() > 0) {
            pickerContainer.removeView(buttonSetView);
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_target;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.snippet_default_hosts_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pickerContainer = (ViewGroup) view.findViewById(R.id.port_knocking_action_container);
        // Inflated with attachToRoot false, so the container only supplies layout params and the
        // bar stays detached until the action mode starts.
        buttonSetView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.button_set_default_hosts_layout, pickerContainer, false);
        SnippetHostsPickerFragment hostPickerFragment = new SnippetHostsPickerFragment();
        hostPickerFragment.setSelectedHosts(hosts);
        if (snippetItem != null) {
            hostPickerFragment.setSnippet(snippetItem);
        }
        hostPickerFragment.setActionModeListener(this);
        hostPickerFragment.setHostsListener(listener);
        hostPickerFragment.setSelectButton((Button) buttonSetView.findViewById(R.id.run_port_knocking));
        // Added through the child fragment manager, so the picker's lifecycle follows this
        // fragment.
        getChildFragmentManager().beginTransaction().add(R.id.port_knocking_host_picker_container, hostPickerFragment).commit();
    }

    public void setHosts(List<SnippetHostDBModel> mHosts) {
        this.hosts = mHosts;
    }

    public void setSnippetItem(SnippetItem snippetItem) {
        this.snippetItem = snippetItem;
    }

    public void setListener(SnippetEditFragment.OnHostsSelectedListener listener) {
        this.listener = listener;
    }
}
