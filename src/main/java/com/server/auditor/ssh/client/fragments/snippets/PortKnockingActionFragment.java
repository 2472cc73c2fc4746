/*
 * Lets the user pick target hosts for a port-knocking item and shows a run-button panel only while
 * hosts are selected. A child SnippetTargetFragment supplies the host picker, and it reports the
 * start and end of its action mode back here through ActionModeListener. The run button sits in a
 * separately inflated layout. It is handed to the child, which sets the button's text and its
 * click handling. setPortKnockingItem has to be called before onViewCreated, because that is where
 * the item is passed on to the child.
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
import com.server.auditor.ssh.client.models.PortKnockingItem;

public class PortKnockingActionFragment extends Fragment implements TitledFragment, ActionModeListener {

    /**
     * The item to run. It is only stored here and forwarded to the child picker in onViewCreated.
     */
    private PortKnockingItem portKnockingItem;
    private ViewGroup actionContainer;
    private ViewGroup executorView;

    public void setPortKnockingItem(PortKnockingItem portKnockingItem) {
        this.portKnockingItem = portKnockingItem;
    }

    @Override
    public void onActionModeStarted() {
        // Adds the run panel only when no view with the bottom snippet container id is already in
        // the container, so repeated action-mode starts do not add a second copy.
        View existingView = actionContainer.findViewById(R.id.bottom_snippet_container);
        if (existingView == null) {
            actionContainer.setVisibility(View.VISIBLE);
            actionContainer.addView(executorView);
        }
    }

    @Override
    public void onActionModeFinished() {
        // After removeAllViews the container has no children, so the removeView branch is skipped
        // and the container is always set to GONE.
        actionContainer.removeAllViews();
        if (actionContainer.getChildCount() > 0) {
            actionContainer.removeView(executorView);
        }
        if (actionContainer.getChildCount() == 0) {
            actionContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_destination;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.port_knocking_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionContainer = (ViewGroup) view.findViewById(R.id.port_knocking_action_container);
        // Inflated with attachToRoot false: it gets layout params for actionContainer but stays
        // detached until onActionModeStarted adds it.
        executorView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.button_port_knocking_executor_layout, actionContainer, false);
        // The child gets this fragment as its action-mode listener, the item to run, and the run
        // button, before the transaction adds it to the picker container.
        SnippetTargetFragment fragment = new SnippetTargetFragment();
        fragment.setActionModeListener(this);
        fragment.setPortKnockingItem(portKnockingItem);
        fragment.setRunButton((Button) executorView.findViewById(R.id.run_port_knocking));
        getChildFragmentManager().beginTransaction().add(R.id.port_knocking_host_picker_container, fragment).commit();
    }
}
