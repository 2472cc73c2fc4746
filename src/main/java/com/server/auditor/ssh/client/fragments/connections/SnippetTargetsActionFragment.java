/*
 * Lets the user choose open terminal sessions as targets for a snippet. Tapping rows toggles
 * selection inside an action mode, and each change refreshes the run button with the count. The
 * run button either types the script into a single selected session and opens it, or hands all
 * selected connection ids to the SelectionListener. setRunButton, setQuickConnectListener,
 * setSnippetsListener and setSnippetItem must be called before the user interacts, because the
 * methods use these fields directly.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.valmenex.terminal.attr.TerminalSettings;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.fragments.snippets.ActionModeListener;
import com.server.auditor.ssh.client.fragments.snippets.SnippetPagerFragment;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import java.util.ArrayList;

public class SnippetTargetsActionFragment extends ActiveConnectionsFragment {
    private Button runButton;
    private ActionModeListener snippetsListener;
    private SnippetPagerFragment.SelectionListener sessionsHandler;
    private SnippetItem snippetItem;
    private ViewSwitcher buttonsSwitcher;

    public SnippetTargetsActionFragment() { }

    @Override
    public int getTitleResId() {
        return R.string.active_connections_fragment;
    }

    @Override
    public int getContextMenuResId() {
        return 0;
    }

    /**
     * Sizes the terminal to the screen before sending. The font size is the connection's own
     * value, or the "fontSize" preference (default "8"), times scaledDensity. For example, 8 at
     * density 2 gives 16 px, and a 1080x1920 portrait screen gives round(1080/16) = 68 columns and
     * round(1920/16) = 120 rows.
     */
    private void runOnConnection(Connection connection) {
        TerminalSession v = SessionManager.getInstance().getTerminalSession((int)connection.getId());
        int width, height;
        float density;

        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        density = getResources().getDisplayMetrics().scaledDensity;

        TerminalSettings terminalSettings = new TerminalSettings();

        final String fontSize = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("fontSize", "8");

        if(connection.getFontSize()==null){
            terminalSettings.setFontSize((int)(Integer.valueOf(fontSize) * density));
        }else{
            terminalSettings.setFontSize((int)((connection.getFontSize())*density));
        }

        float charWidth = terminalSettings.getFontSize();
        float charHeight = terminalSettings.getFontSize();
        // A nonzero line height replaces the divisor for rows, and a nonzero char width replaces
        // the divisor for columns; otherwise both use the font size.
        if (terminalSettings.getLineHeight() != 0) {
            charWidth = terminalSettings.getLineHeight();
        }

        if (terminalSettings.getCharWidth() != 0) {
            charHeight = terminalSettings.getCharWidth();
        }
        final int currentOrientation = getResources().getConfiguration().orientation;
        int wcolumns = Math.min(width, height);
        int wrows = Math.max(width, height);

        // In landscape the longer side becomes the column width; otherwise the shorter side does.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                wcolumns = Math.max(width, height);
                wrows = Math.min(width, height);
        }

        int columns = Math.round(wcolumns / charHeight);
        int rows = Math.round(wrows / charWidth);

        v.resizeTerminal(rows, columns, wcolumns, wrows);
        // A trailing newline makes the shell run the script; without it the text is only typed.
        if (snippetItem.isExecute()) {
            v.sendString(snippetItem.getScript() + "\n");
        } else {
            v.sendString(snippetItem.getScript());
        }
    }

    /**
     * Forces execute, sends the script and calls openSessionTerminal with the list position. It
     * then ends the action mode and pops this fragment off the back stack.
     */
    private void runOnSingleTarget(int position) {
        ActiveConnection activeConnection = connections.get(position).connection;
        snippetItem.setExecute(true);
        runOnConnection(activeConnection);

        ConnectionLauncher.openSessionTerminal(getActivity(), position);
        selectionController.finish();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Sets execute on the shared snippet, gathers the connection ids of the selected rows that
     * have a connection, and passes them to sessionsHandler. The script itself is not sent here.
     */
    private void closeAllConnections() {
        snippetItem.setExecute(true);
        ArrayList<Integer> activeConnections = new ArrayList<>();
        for (int position : adapter.getSelectedPositions()) {
            ActiveConnection activeConnection = connections.get(position).connection;
            if (activeConnection != null) {
                activeConnections.add((int) activeConnection.getId());
            }
        }
        sessionsHandler.onHostsSelected(activeConnections);
        selectionController.finish();
    }

    @Override
    public void onClick(int position, ItemCheckListener itemCheckListener) {
        // The first tap starts the action mode; later taps only toggle rows.
        if (!selectionController.isActionModeActive()) {
            selectionController.startActionMode((AppCompatActivity) getActivity(), this);
        }

        // The 300 ms delay goes both to the adapter and to the row's check animation.
        adapter.setDelay(300);
        adapter.toggleSelection(position);
        itemCheckListener.onSelectionChanged(adapter.isSelected(position), adapter.getDelay());
        // Deselecting the last row ends the action mode; any other change invalidates it, which
        // reruns onPrepareActionMode and refreshes the run button text.
        if (adapter.getSelectedCount() == 0) {
            selectionController.getActionMode().finish();
        } else {
            selectionController.getActionMode().invalidate();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Every action item ends the mode and leaves this screen.
        mode.finish();
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Replaces the tab bar background and starts its transition over 200 ms; the cast requires
        // the drawable to be a TransitionDrawable.
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        ((TransitionDrawable)getActivity().findViewById(R.id.tabLayout).getBackground()).startTransition(200);
        // Brings the run button into view only when it is the switcher's next view.
        if (buttonsSwitcher != null && (buttonsSwitcher.getNextView() == runButton)) {
            buttonsSwitcher.showNext();
        }
        snippetsListener.onActionModeStarted();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem closeAll = menu.findItem(R.id.close_all_connections);
        // No null check, so the inherited menu must contain close_all_connections.
        closeAll.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the parent's bottom UI while this list is shown; onDestroyView posts
        // BooleanFlag(true) to restore it.
        EventBusProvider.getEventBus().post(new BooleanFlag(false));
        View v = super.onCreateView(inflater, container, savedInstanceState);
        assert v != null;
        v.findViewById(R.id.quick_connect_cli_layout).setVisibility(View.GONE);
        int rightLeftPadding = (int)getResources().getDimension(R.dimen.recycler_padding_right_left);
        int bottomPadding = (int)getResources().getDimension(R.dimen.recycler_padding_bottom);
        int topPadding = (int)getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(rightLeftPadding, topPadding, rightLeftPadding, bottomPadding);
        adapter.setShowHeaders(false);
        return v;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        ((TransitionDrawable)getActivity().findViewById(R.id.tabLayout).getBackground()).reverseTransition(100);
        getView().postDelayed(() -> snippetsListener.onActionModeFinished(), 200);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusProvider.getEventBus().post(new BooleanFlag(true));
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int selected = adapter.getSelectedPositions().size();
        // The mode title is the count followed by the "selected" string; the button text uses the
        // singular or plural format, each filled with the snippet title and the count.
        mode.setTitle(Integer.toString(selected) + getString(R.string.selected));
        if (selected == 1) {
            runButton.setText(String.format(getString(R.string.run_snippet_on_target),
                    snippetItem.getTitle(), selected));
        } else {
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets),
                    snippetItem.getTitle(), selected));
        }
        return snippetItem != null;
    }

    public void resetState() {
        selectionController.finish();
    }

    /**
     * The button's parent must be a ViewSwitcher. With more than one selected row the click hands
     * the targets off; otherwise it uses the first selected position, so at least one row must be
     * selected.
     */
    public void setRunButton(Button b) {
        runButton = b;
        buttonsSwitcher = (ViewSwitcher) runButton.getParent();
        runButton.setOnClickListener(v -> {
            if (adapter.getSelectedCount() > 1) {
                closeAllConnections();
            } else {
                int position = adapter.getSelectedPositions().get(0);
                runOnSingleTarget(position);
            }
        });
    }

    public void setQuickConnectListener(SnippetPagerFragment.SelectionListener quickConnectListener) {
        sessionsHandler = quickConnectListener;
    }

    public void setSnippetsListener(ActionModeListener listener) {
        snippetsListener = listener;
    }

    public void setSnippetItem(SnippetItem item) {
        this.snippetItem = item;
    }
}
