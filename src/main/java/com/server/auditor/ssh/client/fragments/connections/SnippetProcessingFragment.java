/*
 * Runs one snippet on several hosts and shows each run's progress in the inherited connections
 * list. The arguments choose the mode. With "running_hosts" it opens a background connection per
 * host whose startup snippet is the script. With "active_connections" it types the script into
 * sessions that are already open. When "add_extension" is set, a Handler polls every 500 ms:
 * collectFinishedHosts marks hosts whose session runner reports an exit code, and updateProgress
 * decides when all are done, shows the Done button, retitles the action bar and plays sounds.
 * hostIds and finishedHostIds are the shared state, and hostIds grows only as sessions open,
 * through the connect callback.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionRunner;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.OnSessionOpenedListener;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SnippetProcessingFragment extends ActiveConnectionsFragment {
    /**
     * Ids added by the session-opened callback; only these hosts are polled, counted and offered
     * for cancel.
     */
    private List<Integer> hostIds = new ArrayList<>();
    /**
     * The subset of hostIds whose run has ended; every add is guarded by a contains check, so an
     * id appears at most once.
     */
    private List<Integer> finishedHostIds = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * The scheduled polling Runnable, or null when no poll chain is active; onPause and
     * stopPolling remove it from the handler.
     */
    private Runnable pollTask;
    private SnippetItem snippetItem;
    /**
     * Makes trackConnection log its event at most once per fragment instance.
     */
    private boolean connectionReported = false;
    private TextView summaryView;
    private ViewSwitcher buttonsSwitcher;
    private View doneButton;
    /**
     * Set when the cancel dialog is confirmed; it turns the final title into "cancelled" and
     * suppresses the success sound.
     */
    private boolean cancelled;
    /**
     * Ids requested through "running_hosts", or an empty list in the active-connections mode; its
     * size is the "of N" part of the summary.
     */
    private ArrayList<Integer> runningHostIds;
    private Ringtone ringtone;
    /**
     * When the current batch started, compared against 15 s in hasRunLongEnough.
     */
    private long startTime;
    /**
     * Backing list for fetchActiveConnections, so the inherited list shows only connections this
     * fragment opened or received.
     */
    private List<ActiveConnection> connections2 = new ArrayList<>();

    public SnippetProcessingFragment() {}

    /**
     * Builds a fragment that types the snippet into the already open sessions listed; without
     * "add_extension" no polling starts and the summary line is hidden.
     */
    public static SnippetProcessingFragment newInstance(
            SnippetItem snippetItem,
            ArrayList<Integer> activeConnections) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("active_connections", activeConnections);
        args.putParcelable("snippet_item", snippetItem);

        SnippetProcessingFragment fragment = new SnippetProcessingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a fragment that opens new connections to the listed host ids; toAdd turns on
     * exit-code reporting, polling and the summary line.
     */
    public static SnippetProcessingFragment newInstance(SnippetItem snippetItem, boolean toAdd,
                                                        ArrayList<Integer> hostsId
    ) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("running_hosts", hostsId);
        args.putParcelable("snippet_item", snippetItem);
        args.putBoolean("add_extension", toAdd);

        SnippetProcessingFragment fragment = new SnippetProcessingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected TerminalsAdapter createAdapter() {
        return super.createAdapter();
    }

    /**
     * Inflates the action panel straight into the bottom container (attachToRoot is true) and
     * wires cancel and done; while doneButton is the switcher's next view, the run counts as still
     * in progress.
     */
    private void inflatePanel(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.snippet_processing_action_panel, container, true);
        summaryView = v.findViewById(R.id.snippet_summary_status);
        buttonsSwitcher = v.findViewById(R.id.buttons_switcher);
        v.findViewById(R.id.cancel_snippet_execution).setOnClickListener(this::showCancelDialog);
        doneButton = v.findViewById(R.id.done_snippet_execution);
        doneButton.setOnClickListener(this::onDoneClicked);
    }

    /**
     * Works on a copy, so appending the echo changes only this host's startup script and never the
     * shared snippetItem. The hidden-terminal flag makes the connection run in the background. If
     * the fragment is detached, nothing connects and the host never reaches hostIds.
     */
    private void connectHost(Host host, OnSessionOpenedListener listener) {
        SnippetItem item = new SnippetItem(snippetItem);
        if (getArguments() != null && getArguments().getBoolean("add_extension", false)) {
            // the shell reports the script's exit code through an escape sequence
            item.setScript(item.getScript() + " ; echo -en \"\\033]SEC;$?\\a\"");
        }
        host.getSafeSshProperties().setStartupSnippet(item);
        host.getSafeSshProperties().setNeedShowTerminal(false);
        if (getActivity() != null) {
            ConnectionLauncher.connectInBackground(getActivity(), host, listener, true);
        }
    }

    /**
     * connectionsCount is the text from getRunningCountText, i.e. opened hosts minus finished ones
     * with a nonzero exit code.
     */
    private void trackConnection(String connectionsCount) {
        if (!connectionReported) {
            connectionReported = true;

            final Map<String, String> params = new HashMap<>();
            params.put("Type", "Snippet");
            params.put("NumberOfHosts", connectionsCount);
            AnalyticsTracker.getInstance().logEventWithProperties("Connection Established", params);
        }
    }

    private void runSnippetOnHosts(List<Integer> hostIds) {
        // Start time and start sound are set once per batch, before any connection opens.
        startTime = Calendar.getInstance().getTimeInMillis();
        playRingtone("/raw/trigger_snippet_run");
        for (int id : hostIds) {
            Host host = AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(id);
            // Ids with no host in the database are skipped without notice, so they never appear in
            // the list.
            if (host != null) {
                // The callback fires per opened session, so hostIds can be shorter than the
                // request while connections are still being made.
                connectHost(host, hostId -> {
                    SnippetProcessingFragment.this.hostIds.add(hostId);
                    connections2.add(SessionManager.getInstance().getActiveConnection(hostId));
                });
            }
        }
    }

    /**
     * @param error false if everything was fine
     * @return true if loading finished, false otherwise
     */
    private boolean updateProgress(boolean error) {
        // Completion is checked on every call; the error sound plays on any call that reports an
        // error, even before the batch is done.
        boolean result = false;
        if (error) {
            playRingtone("/raw/error");
        }
        // Done when the fragment is no longer visible or every opened host has finished. For
        // example, hostIds [3, 7] with finishedHostIds [3] is not done; after 7 finishes, 2 >= 2
        // is. An empty hostIds also satisfies the size test.
        if (!isVisible() || finishedHostIds.size() >= hostIds.size()) {
            result = true;
            trackConnection(getRunningCountText());

            // update text and button
            showDoneButton();
            // Re-reads the snippet from the arguments, so the title comes from the snippet as it
            // was passed in.
            if (getArguments().containsKey("snippet_item")) {
                snippetItem = getArguments().getParcelable("snippet_item");
                if (snippetItem != null) {
                    String title = snippetItem.getTitle();
                    if (TextUtils.isEmpty(title)) {
                        title = snippetItem.getScript();
                    }

                    ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (ab != null) {
                        String text = cancelled ? "'%s' cancelled" : "'%s' completed";
                        ab.setTitle(String.format(Locale.getDefault(), text , title));
                    }
                }

                // The success sound needs a clean, uncancelled pass and a run of at least 15 s, so
                // short runs finish silently.
                if (!error && !cancelled) {
                    if (hasRunLongEnough()) {
                        playRingtone("/raw/success");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Marks every unfinished host that still has a terminal session as closed. It then runs one
     * collection and progress pass with error forced on, which plays the error sound. The title is
     * set to "cancelled" even if that pass does not complete the batch.
     */
    private void onCancelConfirmed(DialogInterface dialog, int which) {
        for (int id : hostIds) {
            if (!finishedHostIds.contains(id)
                    && SessionManager.getInstance().getTerminalSession(id) != null) {
                SessionManager.getInstance().setSessionClosed(id, true);
            }
        }

        cancelled = true;
        collectFinishedHosts();
        // Clears the poll reference only when this pass reports the batch complete.
        if (updateProgress(true)) {
            pollTask = null;
        }

        if (snippetItem != null) {
            String title = snippetItem.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = snippetItem.getScript();
            }

            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(String.format(Locale.getDefault(), "'%s' cancelled", title));
            }
        }
    }

    /**
     * Does nothing when the fragment is not visible. While the Done button is still pending in the
     * switcher, back asks to cancel; otherwise it closes the activity.
     */
    public void handleBack() {
        if (!isVisible()) {
            return;
        }

        if (buttonsSwitcher != null && buttonsSwitcher.getNextView().equals(doneButton)) {
            showCancelDialog(null);
        } else {
            onDoneClicked(null);
        }
    }

    @Override
    public void onClick(int position, ItemCheckListener itemCheckListener) {
        // Tapping a host that is still running and has a terminal session opens that terminal;
        // finished hosts and hosts without a session ignore the tap.
        if (!finishedHostIds.contains((int) connections.get(position).connection.getId())) {
            int id = (int) connections.get(position).connection.getId();
            if (SessionManager.getInstance().getTerminalSession(id) != null) {
                ConnectionLauncher.openSessionTerminal(getContext(), id);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Posts BooleanFlag(false) before building the view; SnippetTargetsActionFragment posts
        // true again in its onDestroyView.
        EventBusProvider.getEventBus().post(new BooleanFlag(false));
        View v = super.onCreateView(inflater, container, savedInstanceState);
        assert v != null;
        v.findViewById(R.id.quick_connect_cli_layout).setVisibility(View.GONE);

        int rightLeftPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int bottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);

        boolean addExtension = false;
        if (getArguments() != null && getArguments().getBoolean("add_extension", false)) {
            addExtension = true;
        }

        recyclerView.setPadding(rightLeftPadding, topPadding, rightLeftPadding, bottomPadding);
        // Row details are shown only when exit codes are being reported.
        adapter.setShowDetails(addExtension);

        // The action panel, and with it summaryView and the buttons, exists only when a snippet
        // was passed; later code that uses them needs this argument.
        if (getArguments().containsKey("snippet_item")) {
            snippetItem = getArguments().getParcelable("snippet_item");
            ViewGroup bottomPanel = v.findViewById(R.id.terminals_container_bottom_panel);
            inflatePanel(inflater, bottomPanel);

            if (!addExtension) {
                // don't show the running status
                summaryView.setVisibility(View.GONE);
            }
        }
        return v;
    }

    @Override
    protected List<ActiveConnection> fetchActiveConnections() {
        return connections2;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item the base class does not handle, including home/up, goes through
        // handleBack; the method always returns true.
        if (!super.onOptionsItemSelected(item)) {
            handleBack();
        }
        return true;
    }

    @Override
    public void onPause() {
        // Stops the poll chain so the handler does not run while paused; onResume starts a new
        // chain and keeps finishedHostIds.
        if (pollTask != null) {
            handler.removeCallbacks(pollTask);
            pollTask = null;
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the close-all item whenever it is in the menu.
        final MenuItem closeAll = menu.findItem(R.id.close_all_connections);
        if (closeAll != null) {
            closeAll.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only in exit-code mode; without it, progress is checked only on item
        // clicks.
        if (getArguments() != null && getArguments().getBoolean("add_extension", false)) {
            startPolling();
        }
    }

    private void onDoneClicked(View v) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void showCancelDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.snippets_processing_cancel_sessions_title);

        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.snippets_cancel_all_sessions_request, null);
        builder.setView(view);
        // Only OK runs onCancelConfirmed; Cancel and dismissing the dialog leave the runs
        // untouched.
        builder.setPositiveButton(android.R.string.ok, this::onCancelConfirmed)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true);
        builder.show();
    }

    /**
     * In active-connections mode, adds each id that has an active connection to connections2 and
     * types the script into its terminal. These ids are not added to hostIds, so polling never
     * tracks them. It needs snippetItem, which onCreateView sets from the arguments.
     */
    private void getEmptyLayoutResId() {
        if (getArguments() != null && getArguments().containsKey("active_connections")) {
            String script = "";
            // A trailing newline is added only when isExecute is true, so the shell runs the
            // script; otherwise the script is typed and left at the prompt.
            if (snippetItem.isExecute()) {
                script = "\n";
            }
            ArrayList<Integer> activeConnections = getArguments().getIntegerArrayList("active_connections");
            if (activeConnections != null) {
                for (int connection : activeConnections) {
                    ActiveConnection activeConnection = SessionManager.getInstance()
                            .getActiveConnection(connection);
                    if (activeConnection != null) {
                        connections2.add(activeConnection);
                        TerminalSession ts = SessionManager.getInstance().getTerminalSession(connection);
                        if (ts != null) {
                            ts.sendString(snippetItem.getScript() + script);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the summary line. For example, 3 finished of 4 requested, with 2 nonzero exit codes,
     * gives "3 of 4 completed, 2 errors", and a single error gives "1 error". It needs summaryView
     * and runningHostIds to be set.
     */
    private void closeAllConnections() {
        int errors = 0;
        for (int id : hostIds) {
            SessionRunner sessionRunner = SessionManager.getInstance().getSessionRunner(id);
            if (finishedHostIds.contains(id) && sessionRunner != null && sessionRunner.getExitCode() != 0) {
                errors++;
            }
        }

        StringBuilder summarySb = new StringBuilder();
        summarySb.append(finishedHostIds.size()).append(" of ").append(runningHostIds.size()).append(" completed");
        if (errors > 0) {
            summarySb.append(", ").append(errors).append(" error");
            if (errors > 1) {
                summarySb.append("s");
            }
        }
        summaryView.setText(summarySb.toString());
    }

    /**
     * @return false if a host finished with an error during this check, true otherwise
     */
    private boolean collectFinishedHosts() {
        // For each unfinished id: if the terminal session and its buffer exist, an exit code other
        // than -1 marks the host finished and its session closed, and a nonzero code counts as
        // failure. If the session is gone but a runner remains, the host counts as finished with
        // failure.
        boolean success = true;
        for (int id : hostIds) {
            if (!finishedHostIds.contains(id)) {
                SessionRunner sessionRunner = SessionManager.getInstance().getSessionRunner(id);
                TerminalSession session = SessionManager.getInstance().getTerminalSession(id);
                if (session != null && session.getBuffer() != null) {
                    if (sessionRunner != null) {
                        int code = sessionRunner.getExitCode();
                        if (code != -1) {
                            finishedHostIds.add(id);
                            SessionManager.getInstance().setSessionClosed(id, true);
                            refreshList();
                            if (code != 0) {
                                success = false;
                            }
                        }
                    }
                } else if (sessionRunner != null) {
                    finishedHostIds.add(id);
                    refreshList();
                    success = false;
                }
            }
            // Runs once per id in hostIds, so the summary is rewritten on each iteration and not
            // written at all when hostIds is empty.
            closeAllConnections();
        }
        return success;
    }

    /**
     * Hosts still running count as successes. For example, 5 opened hosts with 2 finished on a
     * nonzero code gives "3".
     */
    private String getRunningCountText() {
        int errors = 0;
        for (int id : hostIds) {
            SessionRunner sessionRunner = SessionManager.getInstance().getSessionRunner(id);
            if (finishedHostIds.contains(id) && sessionRunner != null && sessionRunner.getExitCode() != 0) {
                errors++;
            }
        }
        return String.valueOf(hostIds.size() - errors);
    }

    private void stopPolling() {
        if (pollTask != null) {
            handler.removeCallbacks(pollTask);
            pollTask = null;
        }
    }

    private void startPolling() {
        // Cancels any existing chain first, so only one poll chain runs. Each tick collects
        // results, updates progress and reschedules itself 500 ms later until updateProgress
        // returns true.
        stopPolling();
        pollTask = () -> {
            if (updateProgress(!collectFinishedHosts())) {
                pollTask = null;
            } else {
                handler.postDelayed(pollTask, 500);
            }
        };

        handler.postDelayed(pollTask, 500);
    }

    /**
     * Stops the previous sound, then plays a raw resource of this package through an
     * android.resource URI. It needs an attached activity. getRingtone can return null, and then
     * nothing plays.
     */
    private void playRingtone(String path) {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        
        Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + path);
        ringtone = RingtoneManager.getRingtone(getActivity(), uri);
        if (ringtone != null)
            ringtone.play();
    }

    private boolean hasRunLongEnough() {
        // For example, a run checked 14 s after startTime gives false, and one checked at 15 s
        // gives true.
        return Calendar.getInstance().getTimeInMillis() - startTime >= 15000;
    }

    private void showDoneButton() {
        if (buttonsSwitcher != null) {
            // Flips only while Done is the next view, so repeated calls never switch back to
            // cancel.
            if (buttonsSwitcher.getNextView().equals(doneButton)) {
                buttonsSwitcher.showNext();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (snippetItem != null) {
            String title = snippetItem.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = snippetItem.getScript();
            }
            final String finalTitle = title;

            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // Posted to the recycler view's queue, so the title and close icon are set after this
            // callback returns.
            recyclerView.post(() -> {
                if (ab != null) {
                    ab.setTitle(String.format(Locale.getDefault(), "Running '%s'", finalTitle));
                    ab.setDisplayHomeAsUpEnabled(true);
                    ab.setDefaultDisplayHomeAsUpEnabled(true);
                    ab.setHomeAsUpIndicator(R.drawable.close_white);
                }
            });
        }

        // Picks the mode: "running_hosts" opens new connections, and anything else sends the
        // script into the existing sessions listed under "active_connections".
        if (getArguments() != null && getArguments().containsKey("running_hosts")) {
            runningHostIds = getArguments().getIntegerArrayList("running_hosts");
            runSnippetOnHosts(runningHostIds);
        } else {
            runningHostIds = new ArrayList<>();
            getEmptyLayoutResId();
        }
    }

    /**
     * Row selection and long press are turned off on this screen.
     */
    @Override
    public boolean onItemSelect(int i, ItemCheckListener itemCheckListener) {
        return false;
    }

    @Override
    public boolean onItemLongClick(int i, ItemCheckListener itemCheckListener) {
        return false;
    }

    @Override
    public void onItemClick(int position) {
        super.onItemClick(position);
        // After the base handling, runs one immediate collection and progress pass outside the
        // poll schedule.
        if (updateProgress(!collectFinishedHosts())) {
            pollTask = null;
        }
    }
}
