/*
 * A side panel that pages between a snippet picker and a command history panel, using the
 * activity's shared TabLayout as the tabs. The selection listeners and command names must be set
 * before onCreate, because that is where they are handed to the two child panels. The fragment
 * listens on the event bus from onCreateView until onDestroyView, reacting to session switches and
 * visibility changes. A bottom switch stores whether chosen commands are executed, and a telnet
 * connection locks the pager to the first page.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.pager.TerminalPagerAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.panel.SnippetSelectListener;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SessionConnectionEvent;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class SnippetsFragment extends Fragment implements SidePanel {

    private ScrollableViewPager viewPager;
    private View bottomSwitcher;
    private TabLayout tabLayout;

    private List<SidePanel> panels;
    private SnippetsPickerFragment historyPanel;
    private CommandHistoryFragment snippetsPanel;
    private PageChangeListener pageListener;
    private SnippetSelectListener snippetSelectListener;
    private SnippetSelectListener commandSelectListener;
    private ConnectionType connectionType;
    private List<String> commandNames;
    private boolean firstResume = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The list order fixes the pager positions: 0 is historyPanel and 1 is snippetsPanel.
        // updateVisibility and updateTabs both depend on this order.
        panels = new ArrayList<>(2);

        historyPanel = new SnippetsPickerFragment();
        // The listener is copied into the child only here. Calling setSnippetSelectListener or
        // setCommandSelectListener after onCreate does not reach the children.
        historyPanel.setItemClickListener(snippetSelectListener);
        snippetsPanel = new CommandHistoryFragment();
        snippetsPanel.setItemSelectListener(commandSelectListener);
        snippetsPanel.setHistoryCommands(commandNames);

        panels.add(historyPanel);
        panels.add(snippetsPanel);
        // The child panels are built before super.onCreate, so they exist before any state
        // restoration that super performs.
        super.onCreate(savedInstanceState);
    }

    public void setCommandNames(List<String> commandNames) {
        this.commandNames = commandNames;
    }

    public void setConnectionType(ConnectionType type) {
        this.connectionType = type;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // This registration is paired with unregister in onDestroyView, so events arrive only
        // while a view exists.
        EventBusProvider.getEventBus().register(this);

        View view = inflater.inflate(R.layout.commands_fragment, container, false);

        viewPager = (ScrollableViewPager) view.findViewById(R.id.commands_pager);

        TerminalPagerAdapter adapter = new TerminalPagerAdapter(getChildFragmentManager());
        adapter.setTabs(panels);
        viewPager.setAdapter(adapter);

        // The tab strip lives in the activity's layout, not in this fragment's view, so it is
        // looked up through getActivity.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        bottomSwitcher = view.findViewById(R.id.terminal_side_panel_bottom_switcher);
        SwitchCompat switcher = (SwitchCompat) view.findViewById(R.id.execution_switcher);
        SharedPreferences preferences = AdapterRegistry.getInstance().getSharedPreferences();
        // The default of true matches the value SnippetPanelFactory reads, and each toggle is
        // written back at once with apply.
        switcher.setChecked(preferences.getBoolean("key_sidepanel_command_execute", true));
        switcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("key_sidepanel_command_execute", isChecked).apply();
        });

        // Applies a connection type that was set before the view existed.
        updateTabs();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The page listener is added here and removed in onStop, so page changes are tracked only
        // while the fragment is started.
        if (viewPager != null) {
            pageListener = new PageChangeListener();
            viewPager.addOnPageChangeListener(pageListener);
        }

        // The shared tab strip is shown only while this fragment is started, and onStop hides it
        // again.
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;

            // Posting to the pager runs the event on the UI thread after the current work
            // finishes. firstResume limits this to once per fragment instance.
            viewPager.post(() -> EventBusProvider.getEventBus().post(new TerminalActivity.TerminalReadyEvent()));
        }
    }

    private void updateTabs() {
        // The first child of the TabLayout is the tab strip, and its last child is the command
        // history tab. With telnet, that tab is disabled, paging is locked and page 0 is shown;
        // ssh undoes this. A null connection type, any other type, or fewer than two tabs leaves
        // everything unchanged.
        if (tabLayout.getChildCount() > 0) {
            ViewGroup child = (ViewGroup) tabLayout.getChildAt(0);
            if (child.getChildCount() > 1) {
                View tab = child.getChildAt(child.getChildCount() - 1);
                if (connectionType != null) {
                    switch (connectionType) {
                        case telnet:
                            tab.setEnabled(false);
                            viewPager.disableScroll();
                            viewPager.setCurrentItem(0, true);
                            break;
                        case ssh:
                            tab.setEnabled(true);
                            viewPager.enableScroll();
                            break;
                    }
                }
            }
        }
    }

    @Subscribe
    public void onSessionSwitched(SessionConnectionEvent event) {
        // Delivered by the event bus when the active session changes, so the second tab follows
        // the new connection's type.
        setConnectionType(event.getConnection().getType());
        updateTabs();
    }

    @Subscribe
    public void actionViewVisabilityObserver(VisibilityEvent visibilityEvent) {
        // When hidden, the bottom switch is removed; otherwise its visibility is worked out again
        // for the current page.
        if (visibilityEvent.isHidden()) {
            bottomSwitcher.setVisibility(View.GONE);
        } else {
            updateVisibility(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onStop() {
        if (viewPager != null && pageListener != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }

        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);

        super.onStop();
    }

    public void setSnippetSelectListener(SnippetSelectListener snippetSelectListener) {
        this.snippetSelectListener = snippetSelectListener;
    }

    public void setCommandSelectListener(SnippetSelectListener commandSelectListener) {
        this.commandSelectListener = commandSelectListener;
    }

    @Override
    public boolean isItemSelectable(int oldPosition) {
        // The old position is passed as the scroll direction, where a negative value checks
        // leftward and a positive value checks rightward. Without a pager the answer is false.
        return viewPager != null ? viewPager.canScrollHorizontally(oldPosition) : false;
    }

    @Override
    public void onSelectionStart() {
        snippetsPanel.onSelectionStart();
    }

    @Override
    public void onSelectionEnd() {
        if (historyPanel != null) {
            // Each child is checked for null before being told, so this works even if onCreate has
            // not built them.
            historyPanel.onSelectionEnd();
        }

        if (snippetsPanel != null) {
            snippetsPanel.onSelectionEnd();
        }
    }

    public void updateVisibility(int position) {
        // On page 0 the switch shows when createExpandListener returns a positive number, and on
        // page 1 when the history count is positive. Any other position leaves the switch as it
        // is.
        if (position == 0 && historyPanel != null) {
            if (historyPanel.createExpandListener() > 0) {
                bottomSwitcher.setVisibility(View.VISIBLE);
            } else {
                bottomSwitcher.setVisibility(View.GONE);
            }
        }

        if (position == 1 && snippetsPanel != null) {
            if (snippetsPanel.getHistoryCount() > 0) {
                bottomSwitcher.setVisibility(View.VISIBLE);
            } else {
                bottomSwitcher.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusProvider.getEventBus().unregister(this);
    }

    @Override
    public int getTitleResId() {
        return R.string.snippets_title;
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Every page change, including one back to page 0, calls onSelectionStart on the
            // command history panel before the switch is updated.
            if (snippetsPanel != null) {
                snippetsPanel.onSelectionStart();
            }
            updateVisibility(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
