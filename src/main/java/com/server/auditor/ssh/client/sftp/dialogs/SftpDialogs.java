/*
 * Builds and shows the file-browser dialogs: permission and rename editing,
 * create/rename/delete/editor prompts, transfer-error choices, storage-class selection, view
 * settings, and the choice of which connection handles a server-to-server copy. Most methods build
 * an AlertDialog, fill a custom layout, and report the user's choice back through listeners
 * supplied by the caller. State is shared through fields: the nine permission check boxes and the
 * octal label are set by bindPermissionViews and later read by getPermissionBits, so
 * showPermissionsDialog must bind before saving. showScpDialog records the chosen URI and
 * connection in fields that the caller reads through getSelectedUri and getConnection once its
 * click listener runs.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.sftp.SftpManager;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;

import java.net.URI;

public class SftpDialogs {

    /**
     * Preference key under which the settings dialog stores the seek-bar index (not a size) for
     * the copy size limit.
     */
    private String maxSizeKey = "Max_size_limit_scp";

    /**
     * Label showing the current permission bits in octal; refreshed by OctalUpdateListener
     * whenever any box changes.
     */
    private TextView octalText;
    /**
     * The nine boxes below are assigned in bindPermissionViews and read in getPermissionBits, so
     * they describe the most recently bound permissions dialog.
     */
    private CheckBox ownerRead;
    private CheckBox groupRead;
    private CheckBox otherRead;
    private CheckBox ownerWrite;
    private CheckBox groupWrite;
    private CheckBox otherWrite;
    private CheckBox ownerExecute;
    private CheckBox groupExecute;
    private CheckBox otherExecute;

    /**
     * Set by showScpDialog, either automatically or when the positive button is pressed; it is
     * never reset, so a value left from an earlier call counts as already chosen.
     */
    private URI selectedUri;
    private Connection connection;

    /**
     * One shared instance is attached to all nine boxes, so any toggle recomputes the whole mask
     * rather than adjusting a single bit.
     */
    private class OctalUpdateListener implements OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            octalText.setText(toOctal(getPermissionBits()));
        }
    }

    /**
     * Unpadded octal: 420 gives "644", while 7 gives "7", not "007".
     */
    private String toOctal(int num) {
        return Integer.toOctalString(num);
    }

    /**
     * Fills the permissions layout from the file model and wires the boxes; it must run before
     * getPermissionBits or any box toggle, since those read fields that are assigned here.
     */
    private void bindPermissionViews(final SftpFileSystemFragment original, final View dialog,
                                     final FileModel file) {
        TextView owner = (TextView) dialog.findViewById(R.id.owner_text);
        TextView group = (TextView) dialog.findViewById(R.id.owner_group_text);
        octalText = (TextView) dialog.findViewById(R.id.octal_text);
        TableLayout ownership = (TableLayout) dialog.findViewById(R.id.ownership_layout);
        // Splits field 1 on single spaces and only uses it when there are exactly three tokens,
        // taking the second as owner and the third as group. Any other count, including extra
        // tokens from doubled spaces, hides the whole ownership table.
        String[] ownershipNames = file.getField(1).split(" ");
        if (ownershipNames.length == 3) {
            owner.setText(ownershipNames[1]);
            group.setText(ownershipNames[2]);
        } else {
            ownership.setVisibility(View.GONE);
        }
        ownerRead = (CheckBox) dialog.findViewById(R.id.CheckBoxReadO);
        groupRead = (CheckBox) dialog.findViewById(R.id.CheckBoxReadR);
        otherRead = (CheckBox) dialog.findViewById(R.id.CheckBoxReadA);
        ownerWrite = (CheckBox) dialog.findViewById(R.id.checkBoxWriteO);
        groupWrite = (CheckBox) dialog.findViewById(R.id.checkBoxWriteR);
        otherWrite = (CheckBox) dialog.findViewById(R.id.checkBoxWriteA);
        ownerExecute = (CheckBox) dialog.findViewById(R.id.CheckBoxExeO);
        groupExecute = (CheckBox) dialog.findViewById(R.id.CheckBoxExeR);
        otherExecute = (CheckBox) dialog.findViewById(R.id.CheckBoxExeA);

        // When the file system's connection id is 0, only the owner boxes stay editable; the group
        // and other boxes still show their bits but cannot be toggled.
        long caps = original.getFileSystem().getConnectionId();
        if (caps == 0) {
            groupRead.setEnabled(false);
            otherRead.setEnabled(false);
            groupWrite.setEnabled(false);
            otherWrite.setEnabled(false);
            groupExecute.setEnabled(false);
            otherExecute.setEnabled(false);
        }

        // Boxes are checked before the listener is attached, so loading them does not fire octal
        // updates. Layout: owner 0x100/0x080/0x040, group 0x020/0x010/0x008, other
        // 0x004/0x002/0x001 for read/write/execute. Example: 0x1A4 (420) checks owner read and
        // write, group read and other read.
        int permissions = file.getPermissions();
        ownerRead.setChecked((permissions & 0x100) != 0);
        ownerWrite.setChecked((permissions & 0x080) != 0);
        groupRead.setChecked((permissions & 0x020) != 0);
        groupWrite.setChecked((permissions & 0x010) != 0);
        otherRead.setChecked((permissions & 0x004) != 0);
        otherWrite.setChecked((permissions & 0x002) != 0);

        otherExecute.setChecked((permissions & 0x001) != 0);
        ownerExecute.setChecked((permissions & 0x040) != 0);
        groupExecute.setChecked((permissions & 0x008) != 0);

        OctalUpdateListener listener = new OctalUpdateListener();
        ownerRead.setOnCheckedChangeListener(listener);
        ownerWrite.setOnCheckedChangeListener(listener);
        groupRead.setOnCheckedChangeListener(listener);
        groupWrite.setOnCheckedChangeListener(listener);
        otherRead.setOnCheckedChangeListener(listener);
        otherWrite.setOnCheckedChangeListener(listener);
        otherExecute.setOnCheckedChangeListener(listener);
        ownerExecute.setOnCheckedChangeListener(listener);
        groupExecute.setOnCheckedChangeListener(listener);

        // Sets the initial label directly, because no listener fired while loading. The 0x1FF mask
        // keeps only the nine rwx bits, so higher bits in the stored value never appear in the
        // label.
        octalText.setText(toOctal(permissions & 0x1FF));
    }

    /**
     * Rebuilds the mask from the boxes using the same weights as the loading code, which makes
     * load and save round-trip. Example: owner rw, group r, other r gives 256+128+32+4 = 420,
     * shown as "644". No bits above 0777 are ever produced.
     */
    private int getPermissionBits() {
        int permissions = 0;
        if (ownerRead.isChecked()) {
            permissions += 256;
        }
        if (groupRead.isChecked()) {
            permissions += 32;
        }
        if (otherRead.isChecked()) {
            permissions += 4;
        }
        if (ownerWrite.isChecked()) {
            permissions += 128;
        }
        if (groupWrite.isChecked()) {
            permissions += 16;
        }
        if (otherWrite.isChecked()) {
            permissions += 2;
        }
        if (ownerExecute.isChecked()) {
            permissions += 64;
        }
        if (groupExecute.isChecked()) {
            permissions += 8;
        }
        if (otherExecute.isChecked()) {
            permissions += 1;
        }
        return permissions;
    }

    /**
     * Plain OK/Cancel dialog around a caller-supplied view. Both buttons have null listeners, so
     * any reaction must come from the caller's own wiring.
     */
    public AlertDialog createViewDialog(Context context, View dialogView) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.sftp_new_folder_dialog_tile);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setView(dialogView);
        return dialog.create();
    }

    /**
     * Picks the dialog layout by the string resource id passed in res; an id with no case throws
     * IllegalArgumentException before anything is shown. The same listener receives every button
     * that is given one, so callers tell actions apart by the button code.
     */
    public Dialog createActionDialog(SftpFileSystemFragment fragment, int res,
                                     final DialogInterface.OnClickListener listener, final EditText editText, View dialogView) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
        switch (res) {
            case R.string.sftp_local_temp_file_action:
                dialog.setTitle(R.string.default_dialog_alert_title)
                        .setMessage(R.string.sftp_local_temp_file_action).setView(dialogView).setCancelable(false);
                break;
            case R.string.sftp_remote_file_action_title:
                dialog.setTitle(R.string.sftp_remote_file_action_title);
                dialog.setMessage(R.string.sftp_remote_file_action_message);
                dialog.setPositiveButton(R.string.sftp_positive_button_text, listener);
                // Only non-local hosts get the terminal-edit option on the negative button, and
                // cancel moves to the neutral slot; local hosts keep cancel as the negative
                // button.
                if (fragment.getFileSystem().getConnection().getHostType() != ConnectionHostType.local) {
                    dialog.setNeutralButton(R.string.cancel, null);
                    dialog.setNegativeButton(R.string.edit_in_terminal, listener);
                } else {
                    dialog.setNegativeButton(R.string.cancel, null);
                }
                break;
            case R.string.sftp_remote_file_select_editor_title:
                dialog.setTitle(R.string.sftp_remote_file_select_editor_title);
                dialog.setView(dialogView);

                // Toggling the custom-editor radio shows or hides the caller's text field; the
                // empty check for that field is added after show.
                RadioButton customEditor = (RadioButton) dialogView.findViewById(R.id.button_custom_editor);
                customEditor.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            editText.setVisibility(View.VISIBLE);
                        } else {
                            editText.setVisibility(View.GONE);
                        }
                    }
                });

                dialog.setMessage(R.string.sftp_remote_file_select_editor_message);
                dialog.setPositiveButton(R.string.sftp_remote_file_select_editor_positive_button_text, listener);
                dialog.setNegativeButton(R.string.cancel, null);
                break;
            case R.string.sftp_rename_dialog_title:
                dialog.setTitle(R.string.sftp_rename_dialog_title);
                dialog.setView(dialogView);
                dialog.setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, null);
                // Creates a dialog here only so the Done key has a dialog instance to pass to the
                // listener; the dialog that is shown comes from the second create at the end.
                final AlertDialog alertDialog = dialog.create();
                editText.setSingleLine();
                editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                // Done on the keyboard acts like the positive button. Returning false leaves the
                // key's default handling in place, so the dialog itself is not dismissed by this
                // path.
                editText.setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            listener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE);
                        }
                        return false;
                    }
                });
                editText.setHint(R.string.hint_name);
                break;
            case R.string.sftp_new_folder_dialog_tile:
                dialog.setTitle(R.string.sftp_new_folder_dialog_tile);
                dialog.setView(dialogView);
                dialog.setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel,
                        null);
                // Same Done-key wiring as the rename case, using the folder-name hint instead.
                final AlertDialog alertDialog1 = dialog.create();
                editText.setSingleLine();
                editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            listener.onClick(alertDialog1, AlertDialog.BUTTON_POSITIVE);
                        }
                        return false;
                    }
                });
                editText.setHint(R.string.folder_name_hint);
                break;
            case R.string.sftp_delete_dialog_message:
                dialog.setIcon(R.drawable.ic_warning_grey600_36dp);
                dialog.setTitle(R.string.default_dialog_alert_title).setMessage(
                        R.string.sftp_delete_dialog_message);
                dialog.setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, null);
                break;
            case R.string.script:
                dialog.setTitle(R.string.script);
                dialog.setView(dialogView);
                dialog.setPositiveButton(R.string.put, listener);
                // Unlike the other cases, cancel also goes to the listener, so the caller sees the
                // negative button code here.
                dialog.setNegativeButton(R.string.cancel, listener);
                break;
            default:
                throw new IllegalArgumentException("'int res' param has no diclaration");
        }
        // Buttons exist only after show, which is why the editor-dialog override below has to
        // follow it.
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        // Replacing the positive button's View listener stops the automatic dismiss. With the
        // custom editor selected and an empty field, an error is shown and the dialog stays open;
        // otherwise the listener is called and the dialog is dismissed by hand.
        if (res == R.string.sftp_remote_file_select_editor_title) {
            final RadioButton button = (RadioButton) dialogView.findViewById(R.id.button_custom_editor);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (button.isChecked()) {
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            editText.setError("Field can't be empty!");
                        } else {
                            listener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE);
                            alertDialog.dismiss();
                        }
                    } else {
                        listener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE);
                        alertDialog.dismiss();
                    }
                }
            });
        }

        return alertDialog;
    }

    public URI getSelectedUri() {
        return selectedUri;
    }

    /**
     * A null context returns without showing anything. Check-box changes are saved only on OK, but
     * the seek-bar value is saved as soon as the user lets go of it, even if the dialog is then
     * cancelled.
     */
    public void showSettingsDialog(Context context, OnClickListener listener) {

        if (context == null) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        AlertDialog.Builder settingsDialog = new AlertDialog.Builder(context);
        settingsDialog.setTitle(R.string.preferences);
        settingsDialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sftp_settings, null);
        settingsDialog.setView(view);

        final CheckBox hideFiles = (CheckBox) view.findViewById(R.id.checkBox_hide_files);
        final CheckBox hideInfo = (CheckBox) view.findViewById(R.id.checkBox_hide_info);
        // Both check boxes default to checked when their keys have never been written.
        hideFiles.setChecked(prefs.getBoolean("show_hidden_settings", true));
        hideInfo.setChecked(prefs.getBoolean("more_info_for_files", true));

        final String[] progressText = context.getResources().getStringArray(R.array.max_scp_size);
        final TextView maxSize = (TextView) view.findViewById(R.id.textViewMaxSize);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarMaxSize);
        // Max is length minus 1, so every progress value indexes the label array. For five labels
        // the range is 0 to 4 and the default index is 5 / 2 = 2.
        seekBar.setMax(progressText.length - 1);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // commit writes the index synchronously, at each touch release, independently of
                // the OK button.
                prefs.edit().putInt(maxSizeKey, seekBar.getProgress()).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                maxSize.setText(progressText[progress]);
            }
        });

        seekBar.setProgress(prefs.getInt(maxSizeKey, progressText.length / 2));
        // Sets the label directly as well, since setProgress does not report a value equal to the
        // current progress, and the label would stay empty in that case.
        maxSize.setText(progressText[prefs.getInt(maxSizeKey, progressText.length / 2)]);

        settingsDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes and notifies only when at least one box differs from its stored value;
                // pressing OK with nothing changed calls no listener.
                if (prefs.getBoolean("show_hidden_settings", true) != hideFiles.isChecked()
                        || prefs.getBoolean("more_info_for_files", true) != hideInfo.isChecked()) {
                    prefs.edit().putBoolean("show_hidden_settings", hideFiles.isChecked())
                            .putBoolean("more_info_for_files", hideInfo.isChecked()).apply();
                    listener.onClick(dialog, which);
                }
            }
        });
        settingsDialog.setNegativeButton(R.string.cancel, null);

        settingsDialog.create().show();
    }

    /**
     * Selects which error message the transfer error dialog shows.
     */
    public enum TransferOperation {
        remove, transfer
    }

    /**
     * A null context is logged and ignored. The dialog cannot be cancelled, so it closes only
     * through one of the four buttons in the layout.
     */
    public void showTransferErrorDialog(Context context, final android.view.View.OnClickListener listener,
                                        String filePath, String errMessage, TransferOperation operation) {
        if (context == null) {
            log.core.Logger.e("showTransferErrorAlertDialog, context == null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sftp_error_dialog_title).setCancelable(false);

        LayoutInflater myInflater = LayoutInflater.from(context);
        View errLayout = myInflater.inflate(R.layout.sftp_dialog_error_transfer, null);

        Button skipButton = (Button) errLayout.findViewById(R.id.btnSkip);
        Button skipAllButton = (Button) errLayout.findViewById(R.id.btnSkipAll);
        Button cancelButton = (Button) errLayout.findViewById(R.id.btnCancel);
        Button retryButton = (Button) errLayout.findViewById(R.id.btnRetry);
        builder.setView(errLayout);

        if (operation == TransferOperation.remove) {
            builder.setMessage(context.getString(R.string.sftp_error_message_remove_file, filePath, errMessage));
        } else {
            builder.setMessage(context.getString(R.string.sftp_error_message_transfer_file, filePath, errMessage));
        }

        final AlertDialog dialog = builder.create();

        dialog.show();

        // All four buttons share this handler: it dismisses first and then passes the clicked View
        // on, so the caller tells skip, skip all, retry and cancel apart by the view.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onClick(view);
            }
        };

        skipButton.setOnClickListener(onClickListener);
        skipAllButton.setOnClickListener(onClickListener);
        retryButton.setOnClickListener(onClickListener);
        cancelButton.setOnClickListener(onClickListener);
    }

    /**
     * Preselects the radio matching the current class; a class outside the three handled cases
     * leaves all three unchecked, which saves as Standard.
     */
    public void showStorageClassDialog(final SftpFileSystemFragment fragment,
                                       final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener,
                                       final FileModel fileModel, final StorageClass storageClass) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
        dialog.setTitle("Change storage class");

        View storageView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.storage_class_layout, null);

        final RadioButton standard = (RadioButton) storageView.findViewById(R.id.radio1);
        final RadioButton intelligentTiering = (RadioButton) storageView.findViewById(R.id.radio2);
        final RadioButton infrequentAcess = (RadioButton) storageView.findViewById(R.id.radio3);
        switch (storageClass) {
            case Standard: {
                standard.setChecked(true);
                break;
            }
            case StandardInfrequentAccess: {
                intelligentTiering.setChecked(true);
                break;
            }
            case ReducedRedundancy: {
                infrequentAcess.setChecked(true);
                break;
            }
        }

        dialog.setView(storageView);
        // The second radio maps to StandardInfrequentAccess and the third to ReducedRedundancy;
        // with neither checked the choice is Standard.
        dialog.setPositiveButton(R.string.save, (dialog1, which) -> {
            StorageClass cachedStorageClass = StorageClass.Standard;

            if (intelligentTiering.isChecked()) {
                cachedStorageClass = StorageClass.StandardInfrequentAccess;
            } else if (infrequentAcess.isChecked()) {
                cachedStorageClass = StorageClass.ReducedRedundancy;
            }

            // The file system is asked to change the class only when the choice differs. The
            // listener runs from that call's callback, not here, while the dialog is dismissed
            // right away in either case.
            if (!cachedStorageClass.equals(storageClass)) {
                fragment.getFileSystem().selectStorageClass(fileModel.getName(),
                        cachedStorageClass, b1 -> listener.onClick(dialog1, which));
            }
            dialog1.dismiss();
        });

        dialog.setNegativeButton(R.string.cancel, null);

        dialog.show();
    }

    /**
     * Yes goes to the click listener. Both the Cancel button and a back/outside cancel reach the
     * same cancel listener, so the caller handles one cancel path.
     */
    public void showS3ChoiceDialog(final SftpFileSystemFragment sftpFileSystemFragment,
                                   final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener,
                                   final SftpFileSystemFragment otherSftpFileSystemFragment) {
        String message = sftpFileSystemFragment.getString(R.string.sftp_aws_s3_dialog_message);
        new AlertDialog.Builder(sftpFileSystemFragment.getActivity())
                .setTitle(R.string.sftp_scp_dialog_title)
                .setMessage(message)
                .setPositiveButton("Yes, via device.", onClickListener)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelListener.onCancel(dialog))
                .setOnCancelListener(onCancelListener)
                .show();
    }

    /**
     * Binds the shared permission fields, then on save applies the mask read back from the boxes
     * and renames to the edited text.
     */
    public void showPermissionsDialog(final SftpFileSystemFragment original, final FileModel file) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(original.getActivity());

        dialog.setTitle(R.string.permissions_title);
        LayoutInflater inflater = (LayoutInflater) original.getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.permissions_dialog_table, null);

        final EditText editText = (EditText) view.findViewById(R.id.file_name);
        editText.setText(file.getName());
        bindPermissionViews(original, view, file);
        view.requestFocus();
        dialog.setView(view);
        dialog.setPositiveButton(R.string.save, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int permissions = getPermissionBits();
                // Permissions are set under the old name before the rename, since after the rename
                // that name may no longer exist. rename is called even when the text is unchanged.
                original.getFileSystem().setPermissions(file.getName(), permissions);
                original.getFileSystem().rename(file.getName(),
                        editText.getText().toString());

            }
        });
        dialog.setNegativeButton(R.string.cancel, null);

        dialog.show();
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Chooses which of two panes' connections will run a server-to-server copy. The auto-selection
     * rules are tried in order and each later one may overwrite an earlier one; every automatic
     * pick hides the radio group.
     */
    public void showScpDialog(final SftpFileSystemFragment sftpFileSystemFragment,
                              final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener,
                              final SftpFileSystemFragment otherSftpFileSystemFragment) {
        String message = sftpFileSystemFragment.getString(R.string.sftp_scp_dialog_message);

        View scpView = View.inflate(sftpFileSystemFragment.getActivity(), R.layout.sftp_dialog_scp, null);
        TextView messageTextView = (TextView) scpView.findViewById(R.id.textViewMessage);
        messageTextView.setText(message);
        final RadioButton firstUri = (RadioButton) scpView.findViewById(R.id.radioFirstUri);
        final RadioButton secondUri = (RadioButton) scpView.findViewById(R.id.radioSecondUri);

        // Both panes need a connection; otherwise no choice is prepared and any button press
        // reports the negative button.
        final boolean hasConnections = sftpFileSystemFragment.getFileSystem().getConnection() != null &&
                otherSftpFileSystemFragment.getFileSystem().getConnection() != null;

        if (hasConnections) {
            // Each radio is labelled with the authority of its pane's connection URI.
            firstUri.setText(sftpFileSystemFragment.getFileSystem().getConnection().getUri().getAuthority());
            secondUri.setText(otherSftpFileSystemFragment.getFileSystem().getConnection().getUri().getAuthority());

            // The terminal activity's SSH URI is used only when the host activity is a
            // TerminalActivity and the URI is not the empty sentinel; it selects whichever pane
            // has the same URI.
            URI defaultSSHUri = SftpManager.EMPTY_URI;
            if (sftpFileSystemFragment.getActivity() instanceof TerminalActivity) {
                TerminalActivity terminalActivity = (TerminalActivity) sftpFileSystemFragment.getActivity();
                defaultSSHUri = terminalActivity.getSshUri();
            }
            if (!defaultSSHUri.equals(SftpManager.EMPTY_URI)) {
                if (defaultSSHUri.equals(sftpFileSystemFragment.getFileSystem().getConnection().getUri())) {
                    connection = sftpFileSystemFragment.getFileSystem().getConnection();
                    selectedUri = defaultSSHUri;
                    ((View) firstUri.getParent().getParent()).setVisibility(View.GONE);
                } else if (defaultSSHUri.equals(otherSftpFileSystemFragment.getFileSystem().getConnection().getUri())) {
                    connection = otherSftpFileSystemFragment.getFileSystem().getConnection();
                    selectedUri = defaultSSHUri;
                    ((View) firstUri.getParent().getParent()).setVisibility(View.GONE);
                }
            }
            // When both panes share a URI the first pane is used, overriding the terminal match.
            if (sftpFileSystemFragment.getFileSystem().getConnection().getUri()
                    .equals(otherSftpFileSystemFragment.getFileSystem().getConnection().getUri())) {
                connection = sftpFileSystemFragment.getFileSystem().getConnection();
                selectedUri = sftpFileSystemFragment.getFileSystem().getConnection().getUri();
                ((View) firstUri.getParent().getParent()).setVisibility(View.GONE);
            }

            // With nothing chosen yet, the first pane whose file system has a listener wins,
            // checked in this pane then the other pane.
            if (selectedUri == null) {
                if (sftpFileSystemFragment.getFileSystem().getListener() != null) {
                    connection = sftpFileSystemFragment.getFileSystem().getConnection();
                    selectedUri = sftpFileSystemFragment.getFileSystem().getConnection().getUri();
                    ((View) firstUri.getParent().getParent()).setVisibility(View.GONE);
                } else if (otherSftpFileSystemFragment.getFileSystem().getListener() != null) {
                    connection = otherSftpFileSystemFragment.getFileSystem().getConnection();
                    selectedUri = otherSftpFileSystemFragment.getFileSystem().getConnection().getUri();
                    ((View) firstUri.getParent().getParent()).setVisibility(View.GONE);
                }
            }
        }

        // Handles both buttons. On positive with no automatic choice, the first radio picks this
        // pane, and anything else, including neither radio checked, picks the other pane; negative
        // passes through without choosing.
        final OnClickListener onClickListener1 = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!hasConnections) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE && selectedUri == null) {
                    if (firstUri.isChecked()) {
                        selectedUri = sftpFileSystemFragment.getFileSystem().getConnection().getUri();
                        connection = sftpFileSystemFragment.getFileSystem().getConnection();
                    } else {
                        selectedUri = otherSftpFileSystemFragment.getFileSystem().getConnection().getUri();
                        connection = otherSftpFileSystemFragment.getFileSystem().getConnection();
                    }
                }
                // The caller is notified after the fields are set, so it can read getSelectedUri
                // and getConnection inside its handler.
                onClickListener.onClick(dialog, which);
            }
        };

        // A back or outside cancel bypasses the button handler and goes straight to the cancel
        // listener, leaving the selection fields as they are.
        new AlertDialog.Builder(sftpFileSystemFragment.getActivity())
                .setTitle(R.string.sftp_scp_dialog_title)
                .setView(scpView)
                .setPositiveButton(R.string.sftp_scp_positive_button_text, onClickListener1)
                .setNegativeButton(R.string.sftp_scp_negative_button_text, onClickListener1)
                .setOnCancelListener(onCancelListener)
                .show();
    }
}
