/*
 * Shows one side of a file browser (a remote SFTP or bucket session, or a local connection) as a
 * selectable list, and drives navigation, transfers, edits and deletes through an
 * AbstractSftpController. setFileSystem installs an SftpView callback object, so every controller
 * result comes back into this fragment: showPath, showEntries, the prompts and the status calls.
 * Navigation is two-step: a click stores pendingFolderName and calls refresh(); showPath then
 * turns that name into changeDirectory; a listing arrives through showEntries and updateFileList.
 * Multi-selection runs through a support ActionMode whose menu is rebuilt on every invalidate.
 * onCreateView must run before setFileSystem, because the path header needs the inflated view, and
 * setFileActionHandler and setHostPickerListener must be called before transfers or host picking.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortMode;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.FabFragment;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.groups.BaseGroupsFragment;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.fragments.hostpicker.HostnameLabel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.sftp.AbstractSftpController;
import com.server.auditor.ssh.client.sftp.SftpSessionListener;
import com.server.auditor.ssh.client.sftp.SftpTransferHelper;
import com.server.auditor.ssh.client.sftp.SftpView;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpListAdapter;
import com.server.auditor.ssh.client.sftp.adapters.SftpPathHeader;
import com.server.auditor.ssh.client.sftp.aws.session.AwsSftpSession;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.sftp.dialogs.SftpLoadingFragment;
import com.server.auditor.ssh.client.ssh.terminal.history.ItemDivider;
import com.server.auditor.ssh.client.utils.StatusBarHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SftpFileSystemFragment extends FabFragment implements ActionMode.Callback, ItemActionCallback {
    /**
     * Name of a child entry, or "..", to enter once the controller next reports its current path.
     * onClick and the navigate-up methods set it; showPath consumes and clears it; a listing error
     * also clears it.
     */
    private String pendingFolderName;
    /**
     * When true, the script and put-path actions are offered and the flag is passed to the host
     * picker activity.
     */
    private boolean isInTerminal;

    /**
     * Backing list shared with SftpListAdapter, which receives this same instance in
     * initRecyclerView. updateFileList changes it in place so the adapter sees the new entries;
     * reassigning it would disconnect the adapter.
     */
    private List<FileModel> files = new ArrayList<>();

    /**
     * Starts empty and is replaced only by non-null paths from showPath. Full entry paths are
     * built from it as currentPath + File.separator + name.
     */
    private String currentPath = "";
    /**
     * Holds the home path reported by showHomePath; it is passed with currentPath to the header's
     * setDirectories.
     */
    private String currentFilter;
    /**
     * Set when setBackEnabled(true) triggers a refresh. It is cleared by a listing error or by the
     * first non-empty list.
     */
    private boolean refreshPending;

    /**
     * Defaults to showing hidden entries; loadHiddenSetting in onCreateView replaces it with the
     * stored preference.
     */
    private SortMode hiddenMode = SortMode.Abc_show;

    private RecyclerView recyclerView;

    private ImageView actionMenuButton;

    private HostPicker hostPicker;

    private SftpTransferHelper fileActionHandler;

    private ActionMode actionMode;
    private SftpListAdapter fileListAdapter;

    private MultiSwipeRefreshLayout swipeRefreshLayout;

    private boolean selectionMode;
    private SftpPathHeader pathHeaderAdapter;
    private HostListFragment.HostSelectionListener hostPickerListener;
    private AbstractSftpController fileSystem;
    /**
     * Two separate overlays: loadingFragment covers directory loads, folder creation and deletes,
     * while progressFragment covers connection setup through showConnectionProgress and
     * dismissProgress.
     */
    private final SftpLoadingFragment loadingFragment = new SftpLoadingFragment();
    /**
     * Selection captured by the send action. showDownloadPrompt resends it when an upload leg is
     * still pending and clears it otherwise; showUploadPrompt clears it when a transfer finishes.
     */
    private final List<FileModel> pendingTransferFiles = new ArrayList<>();
    private final SftpLoadingFragment progressFragment = new SftpLoadingFragment();

    /**
     * True only between starting the action mode and the first toggle in onItemLongClick, so that
     * call does not finish the mode it has just created.
     */
    private boolean startingActionMode;
    private final SftpDialogs dialogFactory = new SftpDialogs();
    private boolean hasPendingResult = false;

    /**
     * onActivityResult tells results apart by these codes: a content-controller result only sets
     * hasPendingResult, and a host-picker result forwards the chosen host.
     */
    private static final int CONTENT_CONTROLLER_REQUEST_CODE = 457;
    private static final int HOST_PICKER_REQUEST_CODE = 9583;

    public String getCurrentPath() {
        return this.currentPath;
    }

    /**
     * Backslash-escapes spaces so the path survives shell use: "/home/u/my file.txt" becomes
     * "/home/u/my\ file.txt". Used for every path sent to putPath, an editor or the script dialog,
     * but not for the copy-path clipboard text.
     */
    private String escapeSpaces(String path) {
        return path.replace(" ", "\\ ");
    }

    // Stretches the action mode bar to the toolbar width and pins it to the top right.
    private void alignContextView(ActionMode mode) throws Exception {
        StandaloneActionMode actionMode = (StandaloneActionMode) mode;
        Field field = StandaloneActionMode.class.getDeclaredField("mContextView");
        field.setAccessible(true);
        View contextView = (View) field.get(actionMode);
        ViewGroup.LayoutParams params = contextView.getLayoutParams();
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
        Toolbar toolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar);
        frameParams.width = toolbar.getWidth();
        frameParams.gravity = Gravity.RIGHT | Gravity.TOP;
        contextView.setLayoutParams(frameParams);
    }


    /**
     * Only a ".." entry at position 0 counts as the back item. The click handlers use this check
     * so the parent entry can never become part of a selection.
     */
    private boolean isBackItem(int position) {
        return position == 0 && this.fileListAdapter.getItem(position).getName().equals("..");
    }

    /**
     * Stores the mode even when no controller is attached, so a later setFileSystem starts with
     * it. With a controller, setTransport passes the mode on; this is the same call the
     * swipe-to-refresh listener uses to reload the listing.
     */
    public void setHiddenMode(SortMode hiddenMode) {
        this.hiddenMode = hiddenMode;
        if (this.fileSystem != null) {
            this.fileSystem.setTransport(this.hiddenMode);
        }
    }

    public void setHostPickerListener(HostListFragment.HostSelectionListener hostPickerListener) {
        this.hostPickerListener = hostPickerListener;
    }

    /**
     * Replaces the controller and routes all of its results back into this fragment through the
     * SftpView below. The header is built or rebound, goHome() starts loading, and the connection
     * progress overlay is swapped for the loading overlay. If the header does not exist yet and
     * the view is gone, it returns before goHome(), so nothing is loaded.
     */
    public void setFileSystem(final AbstractSftpController fileSystem) {


        this.fileSystem = fileSystem;

        this.fileSystem.setView(
                new SftpView() {
                    // A non-empty string is shown as a long toast and hides the loading overlay if
                    // visible. An empty string counts as success and reapplies hiddenMode to
                    // reload the listing; new-directory, rename, status and successful delete
                    // results all take this path.
                    private void showError(String error) {
                        if (!TextUtils.isEmpty(error)) {
                            Toast.makeText(SftpFileSystemFragment.this.getActivity(), error, Toast.LENGTH_LONG).show();
                            if (loadingFragment.isVisible() && isAdded()) {
                                SftpFileSystemFragment.this.loadingFragment.hide(SftpFileSystemFragment.this.getChildFragmentManager());
                                SftpFileSystemFragment.this.actionMenuButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            SftpFileSystemFragment.this.fileSystem.setTransport(SftpFileSystemFragment.this.hiddenMode);

                        }
                    }

                    @Override
                    public void showErrorCode(int code) {
                        ((SftpFragment) getParentFragment()).onConnectionChanged(SftpFileSystemFragment.this, SftpFileSystemFragment.this.fileSystem.getConnection());
                    }

                    @Override
                    public void showPath(String path) {
                        // Ignored while detached. A null path leaves currentPath and the header
                        // unchanged. With a pending name, the controller enters the child:
                        // "/home/u" and "docs" give changeDirectory("/home/u/docs"). Clearing the
                        // name afterwards means the next showPath loads the listing instead of
                        // descending again.
                        if (isAdded()) {
                            if (path != null) {
                                currentPath = path;
                                pathHeaderAdapter.setPath(path);
                            }
                            if (SftpFileSystemFragment.this.pendingFolderName != null) {
                                SftpFileSystemFragment.this.fileSystem.changeDirectory(path.concat(File.separator).concat(SftpFileSystemFragment.this.pendingFolderName));
                                SftpFileSystemFragment.this.pendingFolderName = null;
                            } else {
                                // No pending step, so the listing for this path is requested; the
                                // overlay shown here is hidden again in showEntries.
                                SftpFileSystemFragment.this.fileSystem.setTransport(SftpFileSystemFragment.this.hiddenMode);
                                SftpFileSystemFragment.this.loadingFragment.show(SftpFileSystemFragment.this.getChildFragmentManager());
                            }
                        }
                    }

                    @Override
                    public void showDeletePrompt(String path, String errorMessage, View.OnClickListener okListener) {
                        // An empty message goes to showError, which treats it as success and
                        // reloads the list. A non-empty message opens the error dialog, whose OK
                        // button runs okListener for the remove operation.
                        if (TextUtils.isEmpty(errorMessage)) {
                            showError(errorMessage);
                        } else {
                            SftpFileSystemFragment.this.dialogFactory.showTransferErrorDialog(SftpFileSystemFragment.this.getActivity(), okListener, errorMessage, path, SftpDialogs.TransferOperation.remove);
                        }
                    }

                    @Override
                    public void showEntries(List<FileModel> entries, String error) {
                        // On error, the toast, the dropped pending folder and the refresh that
                        // restores the current path all run even while detached; only the success
                        // branch checks isAdded().
                        if (!TextUtils.isEmpty(error)) {
                            Toast.makeText(SftpFileSystemFragment.this.getActivity(), error, Toast.LENGTH_LONG).show();
                            SftpFileSystemFragment.this.pendingFolderName = null;
                            SftpFileSystemFragment.this.fileSystem.refresh();
                            SftpFileSystemFragment.this.refreshPending = false;
                        } else if (isAdded()) {
                            // Success: replace the list, hide the overlay, restore the action
                            // button, stop any swipe spinner, then rebuild the header breadcrumbs.
                            SftpFileSystemFragment.this.updateFileList(entries);
                            if (SftpFileSystemFragment.this.loadingFragment.isVisible()) {
                                SftpFileSystemFragment.this.loadingFragment.hide(SftpFileSystemFragment.this.getChildFragmentManager());
                                SftpFileSystemFragment.this.actionMenuButton.setVisibility(View.VISIBLE);
                            }
                            if (SftpFileSystemFragment.this.swipeRefreshLayout != null) {
                                SftpFileSystemFragment.this.swipeRefreshLayout.setRefreshing(false);
                            }
                            SftpFileSystemFragment.this.pathHeaderAdapter.setDirectories(SftpFileSystemFragment.this.currentPath, SftpFileSystemFragment.this.currentFilter);
                        }
                    }

                    @Override
                    public void setBackEnabled(boolean enabled) {
                        // Only true triggers a refresh; false is ignored.
                        if (enabled) {
                            SftpFileSystemFragment.this.fileSystem.refresh();
                            SftpFileSystemFragment.this.refreshPending = true;
                        }
                    }

                    @Override
                    public void showHomePath(String homePath) {
                        // The home path is kept as currentFilter for later setDirectories calls
                        // before the controller is asked for its current directory and refreshed.
                        SftpFileSystemFragment.this.currentFilter = homePath;
                        SftpFileSystemFragment.this.fileSystem.getCurrentDirectory();
                        SftpFileSystemFragment.this.fileSystem.refresh();
                    }

                    @Override
                    public void showDownloadPrompt(String path, String errorMessage, View.OnClickListener okListener) {
                        // An error opens the transfer error dialog. Otherwise the progress dialog
                        // is closed first. If the helper still has an upload leg pending, the
                        // saved selection is passed to transferFiles again; if not, the saved
                        // selection is dropped. cancelOtherTransfer runs in both cases.
                        if (!TextUtils.isEmpty(errorMessage)) {
                            SftpFileSystemFragment.this.dialogFactory.showTransferErrorDialog(SftpFileSystemFragment.this.getActivity(), okListener, errorMessage, path, SftpDialogs.TransferOperation.transfer);
                        } else {
                            if (fileActionHandler.getProgressDialog() != null && fileActionHandler.getProgressDialog().isShowing()) {
                                fileActionHandler.getProgressDialog().dismiss();
                                fileActionHandler.resetProgressDialog();
                            }

                            if (fileActionHandler.isUploadPending()) {
                                fileActionHandler.transferFiles(SftpFileSystemFragment.this, pendingTransferFiles);
                            } else {
                                pendingTransferFiles.clear();
                            }

                            fileActionHandler.cancelOtherTransfer(SftpFileSystemFragment.this);
                        }
                    }

                    @Override
                    public void showNewDirectory(String error) {
                        showError(error);
                    }

                    @Override
                    public void showUploadPrompt(String path, String errorMessage, View.OnClickListener okListener) {
                        // Branches on path rather than on errorMessage: a non-empty path opens the
                        // error dialog, and an empty path is handled as completion. Completion
                        // closes the progress dialog, drops the saved selection, clears the temp
                        // folder and cancels the transfer.
                        if (!TextUtils.isEmpty(path)) {
                            SftpFileSystemFragment.this.dialogFactory.showTransferErrorDialog(SftpFileSystemFragment.this.getActivity(), okListener, errorMessage, path, SftpDialogs.TransferOperation.transfer);
                        } else {
                            if (fileActionHandler.getProgressDialog() != null) {
                                fileActionHandler.getProgressDialog().dismiss();
                                fileActionHandler.resetProgressDialog();
                            }

                            pendingTransferFiles.clear();
                            fileActionHandler.clearTempFolder();
                            fileActionHandler.cancelTransfer(SftpFileSystemFragment.this);
                        }

                    }

                    @Override
                    public void showRename(String error) {
                        showError(error);
                    }

                    @Override
                    public void showStatus(String status) {
                        showError(status);
                    }
                }
        );
        // The header is built only once and needs the inflated view. Its container is the
        // grandparent of the action-menu button. Later controllers are only rebound with
        // setSession.
        if (pathHeaderAdapter == null) {
            View view = getView();
            if (view == null) return;
            actionMenuButton = (ImageView) view.findViewById(R.id.buttonActionMenuHeader);
            pathHeaderAdapter = new SftpPathHeader(getActivity(), (ViewGroup) actionMenuButton.getParent().getParent(), hostPicker, createDialogListener(), this.fileSystem);
            pathHeaderAdapter.setListAdapter(fileListAdapter);
        } else {
            pathHeaderAdapter.setSession(this.fileSystem);
        }

        // Starts navigation; results arrive through showHomePath, showPath and showEntries.
        this.fileSystem.goHome();

        // Any connection progress is replaced by the loading overlay, which is shown only while
        // attached.
        dismissProgress();

        if (isAdded()) {
            loadingFragment.show(getChildFragmentManager());
        }
    }

    /**
     * Callbacks used by the path header for transport changes, copying a name, opening or
     * scripting a path, and creating a folder.
     */
    private SftpSessionListener createDialogListener() {
        return new SftpSessionListener() {
            @Override
            public void onTransportChanged(SortMode transport) {
                SftpFileSystemFragment.this.fileListAdapter.clearSelection();
                if (SftpFileSystemFragment.this.actionMode != null) {
                    SftpFileSystemFragment.this.actionMode.finish();
                }
                SftpFileSystemFragment.this.setHiddenMode(transport);
            }

            @Override
            public void onEntrySelected(FileModel entry) {
                ((ClipboardManager) SftpFileSystemFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", entry.getName()));
                Toast.makeText(SftpFileSystemFragment.this.getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFileOpened(String path) {
                // Joins and escapes the path, then opens it: currentPath "/var" and "my log"
                // become "/var/my\ log".
                SftpFileSystemFragment.this.putPath(SftpFileSystemFragment.this.escapeSpaces(SftpFileSystemFragment.this.currentPath.concat(File.separator).concat(path)));
            }

            @Override
            public void onDownloadRequested(String path) {
                // Opens the script dialog prefilled with the escaped full path rather than
                // starting a transfer.
                SftpFileSystemFragment.this.showScriptDialog(SftpFileSystemFragment.this.escapeSpaces(SftpFileSystemFragment.this.currentPath.concat(File.separator).concat(path)));
            }

            @Override
            public void onUploadRequested(String path) {
                // Prompts for a folder name; path is the parent directory. The positive button is
                // wired in onShow because AlertDialog creates its buttons only when shown. The
                // custom listener keeps the dialog open when the input is empty.
                LinearLayout dialogView = (LinearLayout) View.inflate(SftpFileSystemFragment.this.getActivity(), R.layout.edit_text_dialog, null);
                final EditText editText = (EditText) dialogView.findViewById(R.id.editTextDialog);
                editText.setHint(R.string.folder_name_hint);
                final AlertDialog dialog = SftpFileSystemFragment.this.dialogFactory.createViewDialog(SftpFileSystemFragment.this.getActivity(), dialogView);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface arg0) {
                        setupConfirmButton(dialog, editText, path);
                    }
                });
                dialog.show();
            }


            private void setupConfirmButton(final AlertDialog dialog, final EditText editText, final String path) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Empty input shows an inline error and the dialog stays open; only a
                        // non-empty name creates the folder and dismisses it.
                        if (TextUtils.isEmpty(editText.getText())) {
                            editText.setError(SftpFileSystemFragment.this.getString(R.string.sftp_error_dialog_empty_folder_name));
                        } else {
                            createFolder(editText, path);
                            dialog.dismiss();
                        }
                    }
                });
            }

            private void createFolder(EditText editText, String path) {
                // Falls back to the default folder name when the text is empty. The new directory
                // is parent + File.separator + name, and its result comes back through
                // showNewDirectory.
                String folderName = SftpFileSystemFragment.this.getString(R.string.sftp_default_folder_name);
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    folderName = editText.getText().toString();
                }
                SftpFileSystemFragment.this.fileSystem.createDirectory(path.concat(File.separator).concat(folderName));
                // The overlay is shown only while attached; the directory request has already been
                // sent either way.
                if (!isAdded()) return;
                SftpFileSystemFragment.this.loadingFragment.show(SftpFileSystemFragment.this.getChildFragmentManager());
            }
        };
    }

    /**
     * Shows the path in an editable field. Negative hides the keyboard and dismisses; positive
     * sends the possibly edited text to putPath. Other buttons are ignored.
     */
    private void showScriptDialog(String text) {
        LinearLayout dialogView = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editTextDialog);
        editText.setText(text);
        dialogFactory.createActionDialog(this, R.string.script, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        putPath(editText.getText().toString());
                        dialog.cancel();
                        break;
                }
            }
        }, editText, dialogView);
    }

    public void setFileActionHandler(SftpTransferHelper fileActionHandler) {
        this.fileActionHandler = fileActionHandler;
    }

    /**
     * A false result from openPath is only logged; the user gets no feedback.
     */
    private void putPath(String path) {
        if (!this.fileSystem.openPath(path)) {
            timber.log.Timber.e("Can't put string path");
        }
    }

    /**
     * Replaces any visible connection progress. Arguments carry "Cancelable", "Uri" (the
     * authority, omitted for a null uri) and "ConnectionId". The header path is blanked. The
     * arguments are set even while detached, but the fragment is shown and the cancel listener
     * attached only while added.
     */
    public void showConnectionProgress(URI uri, long connectionId, SftpLoadingFragment.ProgressUpdate callback, boolean cancelable) {
        dismissProgress();
        Bundle args = new Bundle();
        args.putBoolean("Cancelable", cancelable);
        if (uri != null) {
            args.putString("Uri", uri.getAuthority());
        }
        args.putLong("ConnectionId", connectionId);
        this.progressFragment.setArguments(args);
        if (this.pathHeaderAdapter != null) {
            this.pathHeaderAdapter.setPath("");
        }
        if (!isAdded()) {
            return;
        }
        this.progressFragment.show(getChildFragmentManager());
        this.progressFragment.setCancelListener(callback);
    }

    public void updateFileList(Collection<FileModel> list) {
        // A null list yields an empty view. The adapter exists only after onCreateView, so before
        // that only the backing list changes.
        this.files.clear();
        if (list != null) {
            this.files.addAll(list);
        }
        if (this.fileListAdapter != null) {
            // Drops stale selections, scrolls to the top and flags the first bind before
            // redrawing. If that empties the selection during selection mode, cancelSelection ends
            // the action mode.
            this.fileListAdapter.clearStaleSelection();
            this.recyclerView.scrollToPosition(0);
            this.fileListAdapter.setFirstBindPending(true);
            this.fileListAdapter.notifyDataSetChanged();

            if (this.fileListAdapter.getSelectedCount() == 0 && selectionMode) {
                cancelSelection();
            }
        }

        // refreshPending clears only once a non-empty listing arrives.
        if (!files.isEmpty() && refreshPending) {

            refreshPending = false;
        }
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener listener) {
        if (isBackItem(position)) {
            return false;
        }
        this.fileListAdapter.setAnimationDuration(300L);
        if (!this.selectionMode) {
            this.startingActionMode = true;
            this.actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
        this.fileListAdapter.toggleSelection(position);
        listener.onSelectionChanged(this.fileListAdapter.isSelected(position), 300L);
        if (this.fileListAdapter.getSelectedCount() == 0 && !this.startingActionMode) {
            this.actionMode.finish();
        } else {
            this.actionMode.invalidate();
            this.startingActionMode = false;
        }

        // Any open header search is closed whenever the selection changes.
        this.pathHeaderAdapter.hideSearch();

        return true;
    }

    /**
     * Synchronized so the controller reference is read under this fragment's lock.
     */
    public synchronized AbstractSftpController getFileSystem() {
        return fileSystem;
    }

    @Override
    public boolean onItemSelect(int position, ItemCheckListener listener) {
        return onItemLongClick(position, listener);
    }

    public SftpLoadingFragment getLoadingFragment() {
        return loadingFragment;
    }

    /**
     * Touches only the connection progress overlay, never the loading overlay, and only while
     * attached.
     */
    public void dismissProgress() {
        if (isAdded() && progressFragment.isVisible()) {
            progressFragment.hide(getChildFragmentManager());
        }
    }

    /**
     * Finishing the action mode already clears the selection through onDestroyActionMode. The
     * explicit clear covers a selection without an action mode. onStop calls this so selection
     * never outlives the visible screen.
     */
    public void cancelSelection() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (this.fileListAdapter != null && this.fileListAdapter.getSelectedCount() > 0) {
            this.fileListAdapter.clearSelection();
        }

        if (this.pathHeaderAdapter != null) {
            this.pathHeaderAdapter.hideSearch();
        }
    }

    public SortMode getHiddenMode() {
        return hiddenMode;
    }

    public SftpPathHeader getHeaderAdapter() {
        return pathHeaderAdapter;
    }

    /**
     * True only when a host picker exists and neither step reports that it consumed the back
     * press. If hideHostList returns true, the up step is not tried.
     */
    public boolean canNavigateUp() {
        return this.hostPicker != null
                && !this.hostPicker.hideHostList() && !navigateUpOnPhone();
    }

    public boolean canNavigateUpWithHost() {
        // Same as canNavigateUp, but uses navigateUp, which also works on tablets.
        return this.hostPicker != null
                && !this.hostPicker.hideHostList() && !navigateUp();
    }

    public void dismissHostPicker() {
        // Hides the host list and ignores whether anything was hidden.
        if (this.hostPicker != null) {
            this.hostPicker.hideHostList();
        }
    }

    // Opens the ".." entry on phones; tablets handle going up elsewhere.
    protected boolean navigateUpOnPhone() {
        if (!this.getResources().getBoolean(R.bool.isTablet)
                && this.fileListAdapter != null
                && this.files.size() > 0) {
            FileModel file = this.files.get(0);
            if (file == null || !file.getName().equals("..")
                    || !file.isDirectory() && !file.isLink()) {
                return false;
            }
            this.pendingFolderName = file.getName();
            this.fileSystem.refresh();
            this.pathHeaderAdapter.hideSearch();
            this.cancelSelection();
            this.fileListAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    protected boolean navigateUp() {
        // The same ".." check and queued refresh as navigateUpOnPhone, without the tablet
        // condition.
        if (this.fileListAdapter != null
                && this.files.size() > 0) {
            FileModel file = this.files.get(0);
            if (file == null || !file.getName().equals("..")
                    || !file.isDirectory() && !file.isLink()) {
                return false;
            }
            this.pendingFolderName = file.getName();
            this.fileSystem.refresh();
            this.pathHeaderAdapter.hideSearch();
            this.cancelSelection();
            this.fileListAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List<Integer> positions = this.fileListAdapter.getSelectedPositions();
        if (positions.size() <= 0) {
            mode.finish();
            return true;
        }
        FileModel file = this.fileListAdapter.getItem(positions.get(0));
        // Editor names are reread on every click; index 0 is the latest and index 1 the one before
        // it, either possibly empty.
        String[] editors = getLastEditors(SftpFileSystemFragment.this.getActivity());
        switch (item.getItemId()) {
            case R.id.change_storage_class:
                if (file != null) {
                    // The controller resolves the entry's current storage class and hands it to
                    // the dialog. Positive reapplies hiddenMode to reload the list and shows the
                    // swipe spinner, which showEntries stops.
                    getFileSystem().chooseStorageClass(file.getName(), storageClass ->
                            SftpFileSystemFragment.this.dialogFactory.showStorageClassDialog(SftpFileSystemFragment.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {

                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        fileSystem.setTransport(hiddenMode);
                                        swipeRefreshLayout.setRefreshing(true);
                                    }

                                }
                            }, null, file, storageClass));
                }

                break;
            case R.id.copy_path:

                ((ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Copied Text", currentPath + File.separator + file.getName()));
                Toast.makeText(SftpFileSystemFragment.this.getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();

                break;
            case R.id.put_path:

                putPath(escapeSpaces(currentPath.concat(File.separator).concat(file.getName())));
                break;
            case R.id.edit_with_1st_editor:

                String path = escapeSpaces(currentPath.concat(File.separator).concat(file.getName()));
                // Opens the file in the editor whose name getLastEditors returned; the menu hides
                // this item when that name is empty.
                this.fileActionHandler.runInEditor(this, path, editors[0]);
                break;

            case R.id.edit_with_2nd_editor:

                String path2 = escapeSpaces(currentPath.concat(File.separator).concat(file.getName()));
                this.fileActionHandler.runInEditor(this, path2, editors[1]);
                break;

            case R.id.edit_in_terminal:

                String path1 = escapeSpaces(currentPath.concat(File.separator).concat(file.getName()));
                this.fileActionHandler.selectEditorAndOpen(this, path1);
                break;

            case R.id.script_path:

                showScriptDialog(escapeSpaces(currentPath.concat(File.separator).concat(file.getName())));
                break;
            case R.id.send:

                final List<FileModel> filesToTransfer = new ArrayList<>();

                // Every selected row is collected, and a copy is kept in pendingTransferFiles so
                // the prompt callbacks can resend or discard it.
                for (Integer i : positions) {
                    filesToTransfer.add(this.fileListAdapter.getItem(i));
                }

                pendingTransferFiles.clear();
                pendingTransferFiles.addAll(filesToTransfer);

                this.fileActionHandler.transferFiles(this, filesToTransfer);
                break;
            case R.id.rename:

                this.fileActionHandler.showRenameDialog(this, file.getName());
                break;
            case R.id.permission:
                // Permissions need exactly one item; otherwise it returns without ending the mode.
                if (positions.size() != 1) return true;
                if (file != null) {
                    this.fileActionHandler.showTransferDialog(this, file);
                }
                break;
            case R.id.delete:

                // The confirmation callback runs later. It does nothing while detached; otherwise
                // it shows the overlay and deletes the rows at the positions captured when the
                // action was clicked. The result arrives through showDeletePrompt.
                this.dialogFactory.createActionDialog(this, R.string.sftp_delete_dialog_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isAdded()) return;

                        loadingFragment.show(getChildFragmentManager());

                        final List<FileModel> filesToDelete = new ArrayList<>();

                        for (Integer i : positions) {
                            final FileModel file = fileListAdapter.getItem(i);
                            filesToDelete.add(file);
                        }

                        fileSystem.delete(filesToDelete);
                    }
                }, null, null);
                break;
            default:
                return false;
        }
        // Ending the mode clears the selection through onDestroyActionMode.
        mode.finish();
        return true;
    }

    /**
     * Reads the two most recent editor names from a private preference file under "lastEditor" and
     * "lastButOne". Missing keys become empty strings. The array always has length 2.
     */
    private String[] getLastEditors(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE);
        String editorFirstElement;
        String editorSecondElement;

        editorFirstElement = prefs.getString("lastEditor", "");
        editorSecondElement = prefs.getString("lastButOne", "");

        String result[] = new String[2];
        result[0] = editorFirstElement;
        result[1] = editorSecondElement;
        return result;
    }

    /**
     * A missing preference counts as true, so hidden entries are shown by default.
     */
    public void loadHiddenSetting() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isShowHidden = preferences.getBoolean("show_hidden_settings", true);
        if (isShowHidden) {
            setHiddenMode(SortMode.Abc_show);
        } else {
            setHiddenMode(SortMode.Abc_hide);
        }
    }

    private void initRecyclerView(View view) {
        // The adapter is built on the shared files list with this fragment as its item callback,
        // so clicks reach onClick, onItemSelect and onItemLongClick.
        fileListAdapter = new SftpListAdapter(getActivity(), files, this);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.sftp_recyclerView);
        recyclerView.setAdapter(fileListAdapter);
        recyclerView.addItemDecoration(new ItemDivider(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void initSwipeRefresh(View view) {
        // Only the recycler view can start the pull gesture. The refresh listener reloads by
        // reapplying hiddenMode, and it does nothing before a controller exists.
        this.swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutSftp);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        this.swipeRefreshLayout.setSwipeableChildren(R.id.sftp_recyclerView);
        SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
            if (fileSystem != null && hiddenMode != null) {
                fileSystem.setTransport(hiddenMode);
            }
        };
        this.swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    @Override
    public void onClick(int position, ItemCheckListener listener) {
        if (selectionMode) {
            this.startingActionMode = false;
            if (isBackItem(position)) {
                fileListAdapter.notifyItemChanged(position);
                return;
            }
            fileListAdapter.toggleSelection(position);
            listener.onSelectionChanged(fileListAdapter.isSelected(position), 300L);
            if (fileListAdapter.getSelectedCount() == 0) {
                actionMode.finish();
            } else {
                actionMode.invalidate();
            }
        } else {
            // Zero animation for plain navigation, where the long-click path uses 300 ms.
            fileListAdapter.setAnimationDuration(0L);
            FileModel file = fileListAdapter.getItem(position);
            if (!file.isDirectory() && !file.isLink()) {
                fileActionHandler.openFileForEdit(this, file);
            } else {
                pendingFolderName = file.getName();
                fileSystem.refresh();
            }
            pathHeaderAdapter.hideSearch();
            fileListAdapter.clearSelection();
            fileListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    public void setInTerminal(boolean inTerminal) {
        this.isInTerminal = inTerminal;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        selectionMode = true;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.sftp_contextual_menu, menu);

        StatusBarHelper.setStatusBarStyle(this.getActivity(), StatusBarHelper.StatusBarStyle.Selection);

        SftpFileSystemFragment.this.getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        TransitionDrawable backgroundTransition = (TransitionDrawable) SftpFileSystemFragment.this.getActivity().findViewById(R.id.tabLayout).getBackground();
        backgroundTransition.startTransition(200);

        try {
            alignContextView(mode);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.sftp_file_system_fragment, container, false);

        this.hostPicker = new HostPicker(
                getActivity(),
                getActivity().getSupportFragmentManager(),
                R.id.content_frame,
                BaseGroupsFragment.HostPickerMode.SFTP,
                hostPickerListener);
        this.hostPicker.inflateInto((ViewGroup) view.findViewById(R.id.host_picker_root));
        this.hostPicker.setLabelProvider(new HostnameLabel());

        view.findViewById(R.id.host_picker_root).setOnClickListener(view1 -> {
            Intent intent = new Intent(getActivity(), SftpHostPickerActivity.class);
            intent.putExtra("is_in_terminal", isInTerminal);
            startActivityForResult(intent, HOST_PICKER_REQUEST_CODE);
        });

        initRecyclerView(view);

        initSwipeRefresh(view);

        // Runs before any controller may exist, in which case only the mode is stored for
        // setFileSystem.
        loadHiddenSetting();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fileListAdapter != null) {
            this.fileListAdapter.unregisterPrefListener();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectionMode = false;
        if (fileListAdapter.getSelectedCount() > 0) {
            fileListAdapter.clearSelection();
            fileListAdapter.notifyDataSetChanged();
        }
        StatusBarHelper.resetStatusBar(this.getActivity());

        TransitionDrawable backgroundTransition = (TransitionDrawable) SftpFileSystemFragment.this.getActivity().findViewById(R.id.tabLayout).getBackground();
        backgroundTransition.reverseTransition(100);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int selectedItems = this.fileListAdapter.getSelectedCount();

        List<Integer> positions = this.fileListAdapter.getSelectedPositions();
        boolean isDirectorySelected = true;

        if (positions.size() == 1) {
            FileModel item = this.fileListAdapter.getItem(positions.get(0));
            isDirectorySelected = item.isDirectory();
        }

        String editors[] = getLastEditors(getActivity());
        String firstEditor = editors[0];
        String secondEditor = editors[1];

        // The title is the selection count, for example "3" for three rows.
        mode.setTitle(Integer.toString(selectedItems));


        boolean isConnectionLocal = fileSystem.getConnection() != null && fileSystem.getConnection().getHostType() == ConnectionHostType.local;
        if (fileSystem.getConnectionId() == 0) {
            menu.findItem(R.id.permission).setVisible(false);
            menu.findItem(R.id.rename).setVisible(selectedItems == 1);

        } else {
            menu.findItem(R.id.permission).setVisible(selectedItems == 1);
            menu.findItem(R.id.rename).setVisible(false);
        }

        if (fileSystem instanceof AwsSftpSession) {
            menu.findItem(R.id.change_storage_class).setVisible(selectedItems == 1);
        } else {
            menu.findItem(R.id.change_storage_class).setVisible(false);
        }


        MenuItem firstEdit = menu.findItem(R.id.edit_with_1st_editor);
        MenuItem secondEdit = menu.findItem(R.id.edit_with_2nd_editor);
        firstEdit.setTitle("Edit with " + firstEditor);
        secondEdit.setTitle("Edit with " + secondEditor);

        menu.findItem(R.id.copy_path).setVisible(selectedItems == 1);
        menu.findItem(R.id.edit_in_terminal).setVisible(!isDirectorySelected && !isConnectionLocal);
        // An editor item appears only for a single non-directory on a non-local connection whose
        // stored editor name is non-empty.
        firstEdit.setVisible(!isDirectorySelected && !isConnectionLocal && !TextUtils.isEmpty(firstEditor));
        secondEdit.setVisible(!isDirectorySelected && !isConnectionLocal && !TextUtils.isEmpty(secondEditor));
        menu.findItem(R.id.script_path).setVisible(selectedItems == 1 && isInTerminal);
        menu.findItem(R.id.put_path).setVisible(selectedItems == 1 && isInTerminal);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CONTENT_CONTROLLER_REQUEST_CODE) {
            hasPendingResult = true;
        } else if (requestCode == HOST_PICKER_REQUEST_CODE) {
            if (data != null && data.hasExtra("host")) {
                Host host = data.getParcelableExtra("host");
                hostPickerListener.onHostSelected(host);
            } else if (data != null && data.hasExtra("bucket")) {
                Host host = data.getParcelableExtra("bucket");
                hostPickerListener.onHostSelected(host);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasPendingResult) {
            hasPendingResult = false;
        }
    }

    @Override
    public void onStop() {
        cancelSelection();
        super.onStop();
    }
}
