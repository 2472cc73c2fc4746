/*
 * Moves files between the two panels of an SFTP screen, where either panel may be the local
 * device, and shows progress in a dialog. transferFiles picks an upload, a download or a
 * remote-to-remote route. The remote-to-remote route goes through a local temp folder or, above a
 * size limit, through an scp command run over SSH. A remote file opened for editing is downloaded
 * into the temp folder, handed to an external app with request code 7, and on return can be
 * uploaded back or discarded. The shared flags editingTempFile and uploadPending pick the source
 * and target paths, and each step clears them when it uses them.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds per-screen transfer state, so one instance should serve one pair of panels. setFragments
 * must be called before any method that looks up the other panel, or the loops over fragments
 * fail.
 */
public class SftpTransferHelper {

    /**
     * Shared scratch folder on external storage. Downloads for editing and remote-to-remote hops
     * land here, and clearTempFolder empties it.
     */
    private static final String TEMP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Server_Auditor_Temp";
    /**
     * Kept between transfers so showProgressDialog can reuse it. resetProgressDialog clears it so
     * the next transfer builds a fresh one.
     */
    private AlertDialog progressDialog;
    private TransferMonitor progressListener;
    private Fragment sftpFragment;
    /**
     * Preference key whose int value indexes R.array.max_scp_size. The chosen entry is the size
     * above which scp is offered.
     */
    private String maxSizeLimitKey = "Max_size_limit_scp";
    private SftpDialogs dialogs;
    /**
     * Each command ends with a space so the file path can be appended directly. The order follows
     * the radio buttons, and the last button, which stands for a custom editor, has no entry here.
     */
    private String[] editorCommands = new String[]{"vi ", "vim ", "emacs ", "nano "};
    private List<Fragment> fragments;
    /**
     * Local path of the downloaded copy of the remote file being edited. openFileWithIntent falls
     * back to it when given null.
     */
    private String tempFilePath;
    /**
     * True from the moment an edit download starts until the external app returns. While set,
     * getTargetPath sends files to the temp folder and the monitor's end() opens the file.
     */
    private boolean editingTempFile = false;
    /**
     * The remote panel whose file is being edited. onActivityResult uses it to find where the
     * edited copy goes back to.
     */
    private SftpFileSystemFragment transferFragment;
    private String tempDirPath;
    /**
     * Marks the next transfer as an upload whose source is the temp folder, either after a
     * remote-to-remote download or when an edited file is sent back.
     */
    private boolean uploadPending = false;

    public SftpTransferHelper(SftpFragment sftpFragment) {
        dialogs = new SftpDialogs();
        this.sftpFragment = sftpFragment;
    }

    /**
     * Finds every progress view once and returns a monitor that updates them on the UI thread. The
     * first bar tracks the current item; the second tracks the sum against the total given through
     * setTotalSize.
     */
    private TransferMonitor createProgressListener(SftpFileSystemFragment fragment, View layout) {
        final TextView titleView = (TextView) layout.findViewById(R.id.spiner_dropdown_title);
        titleView.setEllipsize(null);
        titleView.setSingleLine(false);
        final TextView fromView = (TextView) layout.findViewById(R.id.tvTransferFrom);
        final TextView toView = (TextView) layout.findViewById(R.id.tvTransferTo);
        final TextView subLeftView = (TextView) layout.findViewById(R.id.textViewSubLeftAt);
        final TextView todayView = (TextView) layout.findViewById(R.id.textViewToday);
        final ProgressBar subscriptBar = (ProgressBar) layout.findViewById(R.id.progressBarSubscript);
        final TextView totalView = (TextView) layout.findViewById(R.id.textViewTotal);
        final TextView currentView = (TextView) layout.findViewById(R.id.textViewCurrent);
        final ProgressBar additionalBar = (ProgressBar) layout.findViewById(R.id.additionalProgressBar);
        // The float byte counters make the percentage division floating point instead of integer.
        return new TransferMonitor() {
            private float totalBytes;
            private float progressBytes;
            private long totalSize = 0;
            private float cumulativeBytes = 0;
            private boolean running = true;

            // Called by the dialog's cancel button. It clears the running flag, so count() and
            // isCancelled() return false from then on.
            @Override
            public void start() {
                running = false;
            }

            @Override
            public void setTotalSize(long size) {
                this.totalSize = size;
            }

            // The update is posted to the UI thread, so the counters change there, after any
            // init() runnable posted earlier. The return value is read at once from the running
            // flag.
            @Override
            public boolean count(final long size) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBytes += size;
                        // Example: 1500 bytes counted of a 2000-byte item rounds to 75%. Rounding
                        // or over-reporting above the size is capped at 100.
                        int percent = Math.round(progressBytes / totalBytes * 100.f);
                        if (percent > 100) {
                            percent = 100;
                        }
                        todayView.setText(percent + "%");
                        if (subscriptBar.isIndeterminate()) {
                            subscriptBar.setIndeterminate(false);
                        }
                        subscriptBar.setProgress(percent);

                        // Unlike progressBytes, this counter is never reset by init(), so it adds
                        // up across items. It is shown only when setTotalSize gave a non-zero
                        // total, which avoids dividing by zero.
                        cumulativeBytes += size;
                        if (totalSize != 0) {
                            int cumulative = Math.round(cumulativeBytes / (float) totalSize * 100.f);
                            if (cumulative > 100) {
                                cumulative = 100;
                            }
                            currentView.setText(cumulative + "%");
                            if (additionalBar.isIndeterminate()) {
                                additionalBar.setIndeterminate(false);
                            }
                            additionalBar.setProgress(cumulative);
                        }
                    }
                });
                return running;
            }

            @Override
            public boolean isCancelled() {
                return running;
            }

            @Override
            public void end() {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (editingTempFile) {
                            openFileWithIntent(sftpFragment, null);
                        }
                    }
                });
                timber.log.Timber.v("SFTP Loading end");
            }

            @Override
            public void init(int op, final String src, final String dest, final long max) {
                // Both counters are set on the calling thread before the UI work runs. A count()
                // posted before totalBytes becomes max then divides by 1, not 0.
                progressBytes = 0;
                totalBytes = 1;
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setVisibility(View.GONE);
                        ((View) additionalBar.getParent()).setVisibility(View.VISIBLE);
                        fromView.setText(src);
                        toView.setText(dest);
                        subLeftView.setVisibility(View.VISIBLE);
                        subLeftView.setText(formatFileSize(max, true));
                        totalBytes = max;
                        todayView.setVisibility(View.VISIBLE);
                        todayView.setText(String.valueOf(0));
                        subscriptBar.setMax(100);
                        // When the item's size equals the overall total, which is true when only
                        // that one item is being sent, the second bar and its label are hidden.
                        if (totalSize == totalBytes) {
                            additionalBar.setVisibility(View.GONE);
                            currentView.setVisibility(View.GONE);
                        } else {
                            additionalBar.setVisibility(View.VISIBLE);
                            additionalBar.setMax(100);
                            totalView.setText(formatFileSize(totalSize, true));
                        }
                    }
                });
                timber.log.Timber.v("SFTP Loading Init : arg0 = %d, path1 = %s, path2 = %s", op, src, dest);
            }
        };
    }

    /**
     * Uses powers of 1000 with SI prefixes or powers of 1024 with binary prefixes. Example: 1500
     * in SI gives exp 1, prefix "k" and "1.5 kB"; 2048 in binary gives "2.0 KiB". Sizes below the
     * unit are printed in plain bytes.
     */
    public static String formatFileSize(long size, boolean insideSI) {
        int unit = insideSI ? 1000 : 1024;
        if (size < unit) return size + " B";
        // The exponent is the floor of the logarithm in the chosen base. It picks the prefix
        // letter at index exp - 1.
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (insideSI ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (insideSI ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    /**
     * Builds an scp line that copies the selected files from this panel's host to the other
     * panel's targetPath. nextMachine is the host that will run the command; when it is null, the
     * command runs on this panel's host.
     */
    private String buildScpCommand(SftpFileSystemFragment fragment, List<FileModel> files, String targetPath, URI nextMachine) {
        StringBuilder sb = new StringBuilder();
        sb.append("scp ");
        URI other = getOtherFragment(fragment).getFileSystem().getConnection().getUri();
        URI current = fragment.getFileSystem().getConnection().getUri();
        sftpFragment.getActivity();
        // The command runs on the chosen machine, by default the current one
        URI target = current;
        if (nextMachine != null) {
            target = nextMachine;
        }
        // A -P flag is added for whichever end is reached over the network and uses a port other
        // than 22.
        if (!target.equals(current) && current.getPort() != 22) {
            sb.append("-P ").append(current.getPort()).append(" ");
        }
        if (!target.equals(other) && other.getPort() != 22) {
            sb.append("-P ").append(other.getPort()).append(" ");
        }
        // One directory among the files is enough to add -r once for the whole command.
        for (FileModel file : files) {
            if (file.isDirectory()) {
                sb.append("-r ");
                break;
            }
        }
        // Example: this host u1@a on port 2222, run on the other host, one file /p/f1, target
        // /dst. The result is scp -P 2222 u1@a:"/p/f1 " /dst. The quotes group all source paths
        // after a single host prefix.
        if (!target.equals(current)) {
            sb.append(current.getUserInfo()).append("@").append(current.getHost()).append(":\"");
        }
        for (FileModel file : files) {
            sb.append(fragment.getCurrentPath()).append("/").append(file.getName()).append(" ");
        }
        if (!target.equals(current)) {
            sb.append("\" ");
        }
        // The target gets a user@host prefix only when the command runs somewhere other than the
        // target host.
        if (!target.equals(other)) {
            sb.append(other.getUserInfo()).append("@").append(other.getHost()).append(":").append(targetPath);
        } else {
            sb.append(targetPath);
        }
        return sb.toString();
    }

    /**
     * Builds the dialog only if none is kept. It is not cancelable by back or an outside touch, so
     * it closes only through its cancel button or through code.
     */
    private void showProgressDialog(Context context, View layout) {
        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.sftp_transfer_title);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stops the monitor and drops any pending upload, so the temp-folder step that
                    // would follow does not run.
                    if (progressListener != null) {
                        progressListener.start();
                    }
                    uploadPending = false;
                    dialog.cancel();
                }
            });
            // Cancelling clears the kept dialog, so the next transfer builds a new one with its
            // own layout.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                    resetProgressDialog();
                }
            });
            progressDialog = builder.create();
        }
        progressDialog.show();
    }

    public AlertDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Returns the host type of the first panel other than fsFragment that has a connection.
     * Returns null when no such panel exists.
     */
    public ConnectionHostType getOtherHostType(SftpFileSystemFragment fsFragment) {
        for (Fragment fragment : fragments) {
            if (!fsFragment.equals(fragment)) {
                SftpFileSystemFragment sftpFileSystemFragment = (SftpFileSystemFragment) fragment;
                if (sftpFileSystemFragment.getFileSystem().getConnection() != null) {
                    return ((SftpFileSystemFragment) fragment).getFileSystem().getConnection().getHostType();
                }
            }
        }
        return null;
    }

    /**
     * Swaps the last path element for the new name and asks the file system to rename. It then
     * shows the panel's loading view while the rename runs.
     */
    private void applyRename(DialogInterface dialog, EditText editTextName, String[] pathParts, SftpFileSystemFragment fragment, String fileFullPath) {
        String newName;
        if (!TextUtils.isEmpty(editTextName.getText().toString())) {
            newName = editTextName.getText().toString().trim();
        } else {
            newName = "Untitled";
        }
        pathParts[pathParts.length - 1] = newName;
        StringBuilder sb = new StringBuilder();
        for (String part : pathParts) {
            sb.append(part);
        }
        fragment.getFileSystem().rename(fileFullPath, sb.toString());
        dialog.dismiss();
        if (fragment.getLoadingFragment() != null) {
            fragment.getLoadingFragment().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Opens a local file in an external app with ACTION_VIEW. The result comes back through
     * onActivityResult with request code 7. A null path means the current temp copy.
     */
    private void openFileWithIntent(Fragment fragement, String pathFile) {
        if (pathFile == null) {
            pathFile = tempFilePath;
        }
        File file = new File(pathFile);
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String[] partsName = file.getName().split("\\.");
        // The extension is the text after the last dot. A name without a dot uses the whole name
        // as the extension.
        String extension = partsName[partsName.length - 1].toLowerCase(Locale.US);
        String mimeType = myMime.getMimeTypeFromExtension(extension);
        // When the MIME map has no type for the extension, the file is offered as plain text so a
        // text editor can still take it.
        if (mimeType == null) mimeType = "text/plain";
        Intent openFile = new Intent();
        openFile.setAction(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                uri = FileProvider.getUriForFile(fragement.getActivity(), "com.server.auditor.ssh.client.fileprovider", file);
            } catch (IllegalArgumentException ex) {
                Toast.makeText(fragement.getContext(), R.string.sftp_toast_wrong_file, Toast.LENGTH_SHORT).show ();
                Crashlytics.logException(ex);
                return;
            }
        } else {
            uri = Uri.fromFile(file);
        }
        openFile.setDataAndType(uri, mimeType);
        // Write permission is granted as well, so the external app can save changes into the temp
        // copy.
        openFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            fragement.startActivityForResult(openFile, 7);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragement.getActivity(), R.string.sftp_toast_wrong_file, Toast.LENGTH_SHORT).show ();
        }
    }

    /**
     * Acts only when the external editor returns while an edit is under way. It clears the edit
     * flag and asks whether to upload the edited copy or discard it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7 && editingTempFile) {
            editingTempFile = false;
            final File tempFile = new File(tempFilePath);
            final View editorDialog = View.inflate(transferFragment.getContext(), R.layout.sftp_dialog_temp_file, null);
            final Dialog dialog = dialogs.createActionDialog(transferFragment, R.string.sftp_local_temp_file_action, null, null, editorDialog);
            editorDialog.findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // uploadPending is set before the transfer so the routing code uploads from
                    // the temp folder. Because editingTempFile is already false, the target
                    // becomes transferFragment's current path.
                    uploadPending = true;
                    transferSingleFile(getOtherFragment(transferFragment), new FileModel(tempFile.getName(),
                            tempFile.getAbsolutePath(), tempFile.length(), tempFile.isDirectory(), 0));
                    dialog.dismiss();
                }
            });
            editorDialog.findViewById(R.id.buttonDiscard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Discarding deletes everything in the temp folder, including the edited copy.
                    clearTempFolder();
                    dialog.dismiss();
                }
            });

        }
    }

    /**
     * Offers two ways to edit a remote file: download it and open it locally (positive button), or
     * run a terminal editor on the host (negative button).
     */
    private void showRemoteFileActions(final SftpFileSystemFragment fragment, final FileModel file, final String filePath) {
        dialogs.createActionDialog(fragment, R.string.sftp_remote_file_action_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The flag is set before the transfer starts, so getTargetPath picks the
                        // temp folder and the monitor's end() opens the file. It is cleared again
                        // if the folder can't be made.
                        editingTempFile = true;
                        File tempDir = new File(TEMP_DIR);
                        boolean canBeUsedAsTempDir;
                        if (!tempDir.exists()) {
                            canBeUsedAsTempDir = tempDir.mkdir();
                        } else {
                            canBeUsedAsTempDir = true;
                        }
                        if (canBeUsedAsTempDir) {
                            tempDirPath = tempDir.getAbsolutePath();
                            // The local copy keeps the remote file's name, so a file of the same
                            // name already in the temp folder is the one that gets opened.
                            tempFilePath = String.format("%s/%s", tempDir.getAbsolutePath(), file.getName());
                            transferFragment = fragment;
                            transferSingleFile(fragment, file);
                        } else {
                            editingTempFile = false;
                            Toast.makeText(fragment.getActivity(), R.string.sftp_toast_tem_folder_creation_error, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        selectEditorAndOpen(fragment, filePath);
                        break;
                    default:
                        break;
                }
            }
        }, null, null);
    }

    /**
     * Shows the editor picker. Confirming builds and runs the command through runInChosenEditor.
     */
    public void selectEditorAndOpen(final SftpFileSystemFragment fragment, final String filePath) {
        final View selectEditorLayout = View.inflate(fragment.getContext(), R.layout.dialog_select_editor_layout, null);
        final EditText editTextCustomEditor = (EditText) selectEditorLayout.findViewById(R.id.edit_text_custom_editor);
        dialogs.createActionDialog(fragment, R.string.sftp_remote_file_select_editor_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runInChosenEditor(fragment, filePath, selectEditorLayout);
            }
        }, editTextCustomEditor, selectEditorLayout);
    }

    /**
     * Keeps two recent editor choices in private preferences. Example: stored last "vim " and new
     * choice "nano " give lastButOne "vim " and last "nano ". Choosing "vim " again instead, the
     * same as the new lastButOne, stores last as "".
     */
    public void saveEditorChoice(Context ctx, String editorCommand) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE);
        String lastEditor = sharedPreferences.getString("lastEditor", "");
        String lastButOneEditor;
        // When last is empty, the older lastButOne value is carried over unchanged.
        if(TextUtils.isEmpty(lastEditor)) {
            lastButOneEditor = sharedPreferences.getString("lastButOne", "");
        }
        else {
            lastButOneEditor = String.valueOf(lastEditor);
        }
        String currentEditor = String.valueOf(editorCommand);
        String newLastEditor;
        if(currentEditor.equals(lastButOneEditor)){
            newLastEditor = "";
        }
        else{
            newLastEditor = currentEditor;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastEditor", newLastEditor);
        editor.putString("lastButOne", lastButOneEditor);
        editor.apply();
    }

    /**
     * Wraps one file in a list so it takes the same routing as a multi-file transfer.
     */
    public void transferSingleFile(SftpFileSystemFragment sourceFragment, FileModel file) {
        List <FileModel> fileModelList = new ArrayList<>();
        fileModelList.add(file);
        transferFiles(sourceFragment, fileModelList);
    }

    /**
     * Turns the checked radio button into an editor command and runs it in an SSH session for this
     * panel. pos is the panel's index in fragments, or 0 if it isn't found.
     */
    private void runInChosenEditor(SftpFileSystemFragment fragment, String filePath, View editorDialog) {
        final RadioGroup radioGroup = (RadioGroup) editorDialog.findViewById(R.id.editors_radio_group);
        final EditText editTextCustomEditor = (EditText) editorDialog.findViewById(R.id.edit_text_custom_editor);
        int pos = 0;
        for (Fragment item : fragments) {
            if (fragment.equals(item)) {
                pos = fragments.indexOf(item);
                break;
            }
        }
        StringBuffer sb = new StringBuffer();
        String editor;
        int chosenButtonIndex = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
        // The last radio button stands for the custom editor typed by the user
        if (chosenButtonIndex == radioGroup.getChildCount() - 1) {
            // The custom text is trimmed and then given the same trailing space as the preset
            // commands.
            editor = editTextCustomEditor.getText().toString().trim() + " ";
        } else {
            editor = editorCommands[chosenButtonIndex];
        }
        // Example: "vim " and /home/u/a.txt give "vim /home/u/a.txt; exit", so the session ends
        // when the editor quits.
        sb.append(editor).append(filePath).append("; exit");
        saveEditorChoice(fragment.getActivity(), editor);
        String command = sb.toString();
        ((SftpFragment) sftpFragment).startSessionWithSnippet(command, pos);
        if (((SftpFragment) sftpFragment).isTabsEnabled()) {
            fragment.getLoadingFragment().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Same as runInChosenEditor, but the editor command is given directly. It must end with the
     * separator the caller wants before the path.
     */
    public void runInEditor(SftpFileSystemFragment fragment, String filePath, String editorAndCommand) {
        int pos = 0;
        for (Fragment item : fragments) {
            if (fragment.equals(item)) {
                pos = fragments.indexOf(item);
                break;
            }
        }
        saveEditorChoice(fragment.getActivity(), editorAndCommand);
        String command = editorAndCommand + filePath + "; exit";
        ((SftpFragment) sftpFragment).startSessionWithSnippet(command, pos);
        if (((SftpFragment) sftpFragment).isTabsEnabled()) {
            fragment.getLoadingFragment().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Entry point for every transfer. It shows a fresh progress dialog and then routes by host
     * type: a local source uploads to the other panel, a local other panel downloads there, and
     * otherwise both are remote.
     */
    public void transferFiles(final SftpFileSystemFragment fragment, final List<FileModel> files) {
        final String targetPath = getTargetPath(fragment);
        View layout = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.progress_layout, null);
        progressListener = createProgressListener(fragment, layout);
        showProgressDialog(fragment.getActivity(), layout);
        // The target is resolved before routing, so editingTempFile must already be set for an
        // edit download.
        if (fragment.getFileSystem().getConnection() != null && fragment.getFileSystem().getConnection().getHostType() == ConnectionHostType.local) {
            transferToOther(fragment, files, targetPath, progressListener);
        } else if (getOtherHostType(fragment) == ConnectionHostType.local) {
            fragment.getFileSystem().download(fragment.getCurrentPath(), files, targetPath, progressListener);
        } else {
            transferRemote(fragment, files, targetPath, progressListener);
        }
    }

    /**
     * When uploadPending is set, the files are read from the temp folder instead of this panel's
     * path. The flag is cleared so only one upload uses it.
     */
    private void transferToOther(SftpFileSystemFragment fragment, List<FileModel> files, String targetPath, TransferMonitor progressListener) {
        if (uploadPending) {
            getOtherFragment(fragment).getFileSystem().upload(TEMP_DIR, files, targetPath, progressListener);
            uploadPending = false;
        } else {
            getOtherFragment(fragment).getFileSystem().upload(fragment.getCurrentPath(), files, targetPath, progressListener);
        }
    }

    /**
     * While editing, files go to the temp folder. Otherwise they go to the other panel's current
     * path.
     */
    private String getTargetPath(SftpFileSystemFragment fragment) {
        String targetPath;
        if (editingTempFile) {
            targetPath = tempDirPath;
        } else {
            targetPath = getOtherFragmentPath(fragment);
        }
        return targetPath;
    }

    // Remote to remote: the files go through the local temp folder
    private void transferRemote(SftpFileSystemFragment fragment, List<FileModel> files, String targetPath, TransferMonitor progressListener) {
        // Second hop of a remote-to-remote transfer: the files now in the temp folder are uploaded
        // to the other panel.
        if (uploadPending) {
            uploadPending = false;
            transferToTempDir(fragment, files, targetPath, progressListener);
        } else {
            // A normal transfer checks the size first. An edit download goes straight into the
            // temp folder.
            if (!editingTempFile) {
                checkSizeAndTransfer(fragment, files, targetPath, progressListener);
            } else {
                fragment.getFileSystem().download(fragment.getCurrentPath(), files, targetPath, progressListener);
                uploadPending = false;
            }
        }
    }

    /**
     * First hop through the temp folder: download into it, then mark the files for upload. The
     * mkdir is not recursive, so the storage root must already exist.
     */
    protected void transferViaTempFolder(SftpFileSystemFragment fragment, List<FileModel> files, String targetPath, TransferMonitor progressListener) {
        File tempdir = new File(TEMP_DIR);
        boolean canBeUsedAsTempDir;
        if (!tempdir.exists()) {
            canBeUsedAsTempDir = tempdir.mkdir();
        } else {
            canBeUsedAsTempDir = true;
        }
        if (canBeUsedAsTempDir) {
            fragment.getFileSystem().download(fragment.getCurrentPath(), files, tempdir.getAbsolutePath(), progressListener);
            // Set right after the download call; the code here doesn't start the upload itself.
            uploadPending = true;
        } else {
            Toast.makeText(fragment.getActivity(), R.string.sftp_toast_tem_folder_creation_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the temp copies to the other panel. If the folder can't be made, nothing happens and
     * the user is not told.
     */
    private void transferToTempDir(SftpFileSystemFragment fragment, List<FileModel> files, String targetPath, TransferMonitor progressListener) {
        File tempdir = new File(TEMP_DIR);
        boolean canBeUsedAsTempDir;
        if (!tempdir.exists()) {
            canBeUsedAsTempDir = tempdir.mkdir();
        } else {
            canBeUsedAsTempDir = true;
        }
        if (canBeUsedAsTempDir) {
            getOtherFragment(fragment).getFileSystem().upload(tempdir.getAbsolutePath(), files, targetPath, progressListener);
        }
    }

    /**
     * Asks the remote file system for the total size and, once it arrives, chooses between the
     * temp-folder route and scp.
     */
    private void checkSizeAndTransfer(final SftpFileSystemFragment fragment, final List<FileModel> files, final String targetPath, final TransferMonitor progressListener) {
        fragment.getFileSystem().calculateSize(fragment.getCurrentPath(), files, new SizeCallback() {
            // Parses a limit such as "10 MB" into bytes using 1024-based units. Example: "10 MB"
            // gives 10 × 1024 × 1024 = 10485760. An unknown unit leaves the number unscaled.
            private long parseSize(String stringSize) {
                // The text is split on single spaces, so the number and the unit must be separated
                // by exactly one space.
                String[] sizeToParts = stringSize.split("\\ ");
                Long settedSize = 0L;
                try {
                    settedSize = Long.parseLong(sizeToParts[0]);
                } catch (Exception e) {
                }
                if (sizeToParts.length > 1) {
                    if (sizeToParts[1].equals("kB")) {
                        settedSize *= 1024;
                    } else if (sizeToParts[1].equals("MB")) {
                        settedSize *= 1024 * 1024;
                    } else if (sizeToParts[1].equals("GB")) {
                        settedSize *= 1024 * 1024 * 1024;
                    }
                }
                // A zero or unparseable limit becomes Long.MAX_VALUE, so no size exceeds it and
                // every transfer goes through the temp folder.
                if (settedSize == 0) {
                    timber.log.Timber.w("Possible incorrect settedSize");
                    return Long.MAX_VALUE;
                }
                return settedSize;
            }

            // Lets the user edit the generated scp line before it is run as a startup snippet over
            // SSH.
            private void showScriptEditor(final String command) {
                LinearLayout editTextDialogLayout = (LinearLayout) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.edit_text_dialog, null);
                final EditText text = (EditText) editTextDialogLayout.findViewById(R.id.editTextDialog);
                text.setText(command);
                dialogs.createActionDialog(fragment, R.string.script, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String snippetText = text.getText().toString();
                                openSshWithSnippet(fragment, snippetText);
                                dialog.cancel();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The keyboard is hidden on cancel because the dialog's text field
                                // may still hold focus.
                                InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                }, text, editTextDialogLayout);
            }

            // The stored index defaults to the middle of the array; with five entries that is
            // index 2.
            @Override
            public void onSizeReceived(long size) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
                String[] maxSizes = fragment.getActivity().getResources().getStringArray(R.array.max_scp_size);
                long settedSize = parseSize(maxSizes[sp.getInt(maxSizeLimitKey, maxSizes.length / 2)]);
                DialogInterface.OnClickListener transferListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                progressDialog.dismiss();
                                resetProgressDialog();
                                dialog.cancel();
                                // The progress dialog is closed first because the copy then runs
                                // in a terminal and the monitor gets no updates. The command runs
                                // on the host picked in the scp dialog.
                                String command = buildScpCommand(fragment, files, targetPath, dialogs.getSelectedUri());
                                showScriptEditor(command);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining scp falls back to the temp-folder route.
                                transferViaTempFolder(fragment, files, targetPath, progressListener);
                                break;
                            default:
                                break;
                        }
                    }
                };
                // Closing the choice dialog also closes the progress dialog, since no transfer was
                // started.
                DialogInterface.OnCancelListener cancelListener = dialog -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        resetProgressDialog();
                    }
                };
                // Large transfers between two remote hosts may be done with scp instead
                if ((size > settedSize) && fragment.getFileSystem().getConnection() != null && getOtherFragment(fragment).getFileSystem().getConnection() != null) {
                    dialogs.showScpDialog(fragment, transferListener, cancelListener, getOtherFragment(fragment));
                } else if (size > settedSize) {
                    dialogs.showS3ChoiceDialog(fragment, (dialog, which) -> transferViaTempFolder(fragment, files, targetPath, progressListener), cancelListener, getOtherFragment(fragment));
                } else {
                    transferViaTempFolder(fragment, files, targetPath, progressListener);
                }
            }
        });
    }

    /**
     * Runs the command over SSH as a startup snippet on the host chosen in the scp dialog. It
     * first tries to reuse an open panel whose URI matches and only opens a new session when that
     * fails.
     */
    private void openSshWithSnippet(SftpFileSystemFragment fragment, String command) {
        // " && exit\n" runs the command and then closes the session only if the command succeeds.
        SnippetItem snippet = new SnippetItem(null, command + " && exit\n", -1, true);
        Connection savedConnection = dialogs.getConnection();
        savedConnection.getOrCreateSshPropertiesIfNotExist().setStartupSnippet(snippet);
        // In the main drawer activity no panel is reused, and a new session is always opened.
        if (fragment.getActivity() instanceof SshNavigationDrawerActivity) {
            ConnectionLauncher.connectAndShow(fragment.getActivity(), savedConnection);
        } else {
            // If this panel is on the chosen host but can't open the command, the other panel is
            // tried. It is used only when it is on the same host.
            if (fragment.getFileSystem().getConnection().getUri().equals(dialogs.getSelectedUri())) {
                if (!fragment.getFileSystem().openPath(command)) {
                    if (!getOtherFragment(fragment).getFileSystem().getConnection().getUri().equals(dialogs.getSelectedUri()) || !getOtherFragment(fragment).getFileSystem().openPath(command)) {
                        ConnectionLauncher.connectAndShow(fragment.getActivity(), savedConnection);
                    }
                }
            } else if (getOtherFragment(fragment).getFileSystem().getConnection().getUri().equals(dialogs.getSelectedUri())) {
                // When the other panel is on the chosen host and can't open the command, its own
                // connection is launched with the snippet instead of the saved one.
                if (!getOtherFragment(fragment).getFileSystem().openPath(command)) {
                    Connection otherConnection = getOtherFragment(fragment).getFileSystem().getConnection();
                    otherConnection.getOrCreateSshPropertiesIfNotExist().setStartupSnippet(snippet);
                    ConnectionLauncher.connectAndShow(fragment.getActivity(), otherConnection);
                }
            } else {
                ConnectionLauncher.connectAndShow(fragment.getActivity(), savedConnection);
            }
        }
    }

    /**
     * Returns the first panel in fragments that is not the given one. With no other panel it
     * throws, so callers need a two-panel list.
     */
    private SftpFileSystemFragment getOtherFragment(SftpFileSystemFragment fragment) {
        for (Fragment item : fragments) {
            if (!fragment.equals(item)) {
                return (SftpFileSystemFragment) item;
            }
        }
        throw new NullPointerException();
    }

    /**
     * Same lookup as getOtherFragment, but it returns that panel's current path.
     */
    private String getOtherFragmentPath(SftpFileSystemFragment fragment) {
        for (Fragment item : fragments) {
            if (!fragment.equals(item)) {
                return ((SftpFileSystemFragment) item).getCurrentPath();
            }
        }
        throw new NullPointerException();
    }

    /**
     * The list is kept by reference, so later changes to it are seen by every lookup.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    /**
     * Only drops the reference; the caller must dismiss the dialog first.
     */
    public void resetProgressDialog() {
        progressDialog = null;
    }

    /**
     * Handles cancellation by calling reconnect on this panel's file system; the monitor's flag is
     * not touched here.
     */
    public void cancelTransfer(SftpFileSystemFragment fragment) {
        fragment.getFileSystem().reconnect();
    }

    /**
     * Local files are opened straight in an external app. Remote files offer the download-and-edit
     * or terminal-editor choice.
     */
    public void openFileForEdit(SftpFileSystemFragment fragment, FileModel file) {
        boolean isLocal = fragment.getFileSystem().getConnection() != null && fragment.getFileSystem().getConnection().getHostType() == ConnectionHostType.local;
        if (isLocal) {
            String filePath = fragment.getCurrentPath() + File.separator + file.getName();
            openFileWithIntent(sftpFragment, filePath);
        } else {
            showRemoteFileActions(fragment, file, fragment.getCurrentPath() + File.separator + file.getName());
        }
    }

    /**
     * Pre-fills the field with the last path element and puts the cursor at its end. An empty
     * split result leaves the field blank.
     */
    public void showRenameDialog(final SftpFileSystemFragment fragement, final String filePath) {
        LinearLayout editTextDialogLayout = (LinearLayout) LayoutInflater.from(fragement.getActivity()).inflate(R.layout.edit_text_dialog, null);
        final EditText editTextName = (EditText) editTextDialogLayout.findViewById(R.id.editTextDialog);
        final String[] pathParts = filePath.split(File.separator);
        String oldName = "";
        if (pathParts.length != 0) {
            oldName = pathParts[pathParts.length - 1];
        }
        editTextName.setText(oldName);
        editTextName.setSelection(oldName.length());
        dialogs.createActionDialog(fragement, R.string.sftp_rename_dialog_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyRename(dialog, editTextName, pathParts, fragement, filePath);
            }
        }, editTextName, editTextDialogLayout);
    }

    /**
     * Calls reconnect on the other panel's file system, which is what cancels a transfer running
     * there.
     */
    public void cancelOtherTransfer(SftpFileSystemFragment fragement) {
        SftpFileSystemFragment otherFragment = getOtherFragment(fragement);
        otherFragment.getFileSystem().reconnect();
    }

    /**
     * Delegates to the permissions dialog for the given file.
     */
    public void showTransferDialog(SftpFileSystemFragment fragment, FileModel file) {
        dialogs.showPermissionsDialog(fragment, file);
    }

    /**
     * Lets callers tell whether the next transfer should upload from the temp folder.
     */
    public boolean isUploadPending() {
        return uploadPending;
    }

    /**
     * Deletes the contents of the temp folder but keeps the folder itself for later transfers.
     */
    public void clearTempFolder() {
        File directory = new File(TEMP_DIR);
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Children are deleted before their parent, because File.delete fails on a directory that
     * isn't empty. The return value reports only the top item's deletion.
     */
    private boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        return fileOrDirectory.delete();
    }

}
