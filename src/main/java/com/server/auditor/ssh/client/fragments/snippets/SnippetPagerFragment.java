/*
 * Builds the target chooser as two ViewPager pages, hosts first and terminals second, with tabs in
 * the activity's tab layout. A bottom panel holds the close-after-run switch and a run/restore bar
 * whose run button both pages receive, and both pages get one BottomPanelCallback that attaches or
 * detaches the bar. Selecting a page rebuilds the panel and hands the buttons to that page.
 * setSelectionListener must be called before onCreateView, since binding copies the listener into
 * both pages then, while setSnippetItem forwards straight to the pages.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.fragments.terminals.SnippetExecutorFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

public final class SnippetPagerFragment extends Fragment implements TitledFragment {

    private LinearLayout bottomPanel;

    private SelectionListener mSelectionListener;
    private View executorSwitchView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PageChangeListener mPageListener = new PageChangeListener();
    private BottomPanelCallback bottomPanelCallback = new BottomPanelCallback();
    private View executorButtonsView;
    /**
     * Created with this fragment, so setSnippetItem can reach both pages before any view exists.
     */
    private final SnippetExecutorFragment terminalsFragment = new SnippetExecutorFragment();
    private final SnippetHostSelectionFragment hostsFragment = new SnippetHostSelectionFragment();

    private void setupTabLayout() {
        // The tab layout belongs to the activity, and viewPager must already be set by
        // setupBottomPanel.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupBottomPanel(View rootView, LayoutInflater inflater) {
        // The switch is attached at once, while the run/restore bar is only inflated;
        // BottomPanelCallback attaches it when an action mode starts.
        bottomPanel = (LinearLayout) rootView.findViewById(R.id.container_bottom_panel);
        executorSwitchView = inflater.inflate(R.layout.switch_executor_layout, bottomPanel, false);
        this.executorButtonsView = inflater.inflate(R.layout.button_snippet_executor_layout, bottomPanel, false);
        bottomPanel.addView(executorSwitchView);
        bindTerminalActions();
        // Hosts are bound after terminals, so the hosts fragment's click listeners are the last
        // set on the shared run button.
        bindHostsActions();
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(hostsFragment);
        fragments.add(terminalsFragment);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // The child fragment manager ties the pages' lifecycle to this fragment.
        SnippetPagerAdapter adapter = new SnippetPagerAdapter(getChildFragmentManager());
        adapter.setPages(fragments);
        viewPager.setAdapter(adapter);
    }

    private void bindHostsActions() {
        hostsFragment.setCallback(bottomPanelCallback);
        hostsFragment.setCloseAfterRunSwitch((SwitchCompat) executorSwitchView.findViewById(R.id.execution_switcher));
        hostsFragment.setButtons((Button) executorButtonsView.findViewById(R.id.run_snippet), (Button) executorButtonsView.findViewById(R.id.restore_previous_selection));
        hostsFragment.setSelectionListener(mSelectionListener);
    }

    private void bindTerminalActions() {
        terminalsFragment.setSnippetsListener(bottomPanelCallback);
        terminalsFragment.setRunButton((Button) executorButtonsView.findViewById(R.id.run_snippet));
        terminalsFragment.setQuickConnectListener(mSelectionListener);
    }

    public void setSelectionListener(SelectionListener mSelectionListener) {
        this.mSelectionListener = mSelectionListener;
    }

    public void setSnippetItem(SnippetItem snippetItem) {
        terminalsFragment.setSnippetItem(snippetItem);
        hostsFragment.setSnippetItem(snippetItem);
    }

    @Override
    public int getTitleResId() {
        return com.server.auditor.ssh.client.R.string.choose_target;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.view_pager_fragment, container, false);
        setupBottomPanel(rootView, inflater);
        setupTabLayout();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Showing the tabs and adding the page listener here, then hiding and removing them in
        // onStop, keeps them paired across start and stop.
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(mPageListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        tabLayout.setVisibility(View.GONE);
        viewPager.removeOnPageChangeListener(mPageListener);
    }

    public interface SelectionListener {
        /**
         * Host IDs arrive as ints, and close carries the close-after-run switch state.
         */
        void onHostsSelectedAndClose(boolean close, ArrayList<Integer> hostsIds);

        void onHostsSelected(ArrayList<Integer> hostsIds);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Back on hosts, the switch is re-added at the front of the panel, the terminals page
            // is reset, and setButtons reclaims the shared buttons.
            if (position == 0) {
                bottomPanel.addView(executorSwitchView, 0);
                bottomPanel.setVisibility(View.VISIBLE);
                terminalsFragment.resetState();
                hostsFragment.setButtons((Button) executorButtonsView.findViewById(R.id.run_snippet), (Button) executorButtonsView.findViewById(R.id.restore_previous_selection));
            } else {
                // Leaving hosts closes search and empties and hides the panel. resetSelection
                // clears the static recent list and ends the action mode before the run button
                // passes to the terminals page.
                hostsFragment.closeSearch();
                bottomPanel.removeAllViews();
                bottomPanel.setVisibility(View.GONE);
                hostsFragment.resetSelection();
                terminalsFragment.setRunButton((Button) executorButtonsView.findViewById(R.id.run_snippet));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class BottomPanelCallback implements ActionModeListener {
        @Override
        public void onActionModeStarted() {
            // The bar is added only when no view with this id is in the panel, and the panel is
            // made visible because leaving the hosts tab hides it.
            if (bottomPanel.findViewById(R.id.bottom_snippet_container) == null) {
                bottomPanel.setVisibility(View.VISIBLE);
                bottomPanel.addView(executorButtonsView);
            }
        }

        @Override
        public void onActionModeFinished() {
            // After the bar is removed, the panel hides only when empty; on the hosts tab the
            // switch remains, so the panel stays visible.
            if (bottomPanel.getChildCount() > 0) {
                bottomPanel.removeView(executorButtonsView);
            }
            if (bottomPanel.getChildCount() == 0) {
                bottomPanel.setVisibility(View.GONE);
            }
        }
    }
}
