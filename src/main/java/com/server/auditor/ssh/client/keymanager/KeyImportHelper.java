/*
 * Imports SSH keys from external storage in two ways: a dialog that either opens a file chooser
 * (request code 12) or hands an SD-card search to a listener, and a static flow that searches
 * storage, shows a multi-choice list of found key paths and imports the ticked ones. One ticked
 * key is loaded and passed to an editor activity (request code 1105) for confirmation. Several
 * ticked keys are loaded, timestamped and posted directly unless a key with the same label exists,
 * then a refresh broadcast and a full sync follow. Each instance keeps its context, an optional
 * fragment, the search listener and the last chosen option.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KeyImportHelper {

    private Context context;
    private OnSdCardSearchListener listener;
    /**
     * Index into the import-way dialog: 0 opens the file chooser, 1 runs the SD-card search. It
     * persists on the instance, so reopening the dialog preselects the previous choice.
     */
    private int selectedOption = 0;
    /**
     * Null when the helper is used from an activity; the context is then cast to Activity to start
     * the chooser.
     */
    private final Fragment fragment;

    /**
     * The progress dialog stays up for the whole search. The finder callback dismisses it and
     * shows the picker only while the fragment is still added, so a detached fragment never gets a
     * dialog built against it.
     */
    public static void searchAndPickKeys(@NonNull final Fragment fragment) {
        final ProgressDialogHelper progressDialog = new ProgressDialogHelper(
                fragment.getString(R.string.searching_progress_dialog_message)
        );
        progressDialog.show(fragment.getContext());

        final SdKeyFinder sdKeyFinder = new SdKeyFinder();
        sdKeyFinder.setListener(keyPaths -> {
            if (fragment.isAdded()) {
                progressDialog.dismiss();
                showKeyPicker(fragment, keyPaths);
            }
        });
        sdKeyFinder.startSearch();
    }

    private static void showKeyPicker(@NonNull final Fragment fragment,
                                     @NonNull final List<String> keyPaths) {
        // Returns true when the list is empty, after showing a toast; in that case no picker is
        // built.
        boolean listEmptyResult = checkListNotEmpty(fragment.getActivity(), keyPaths);

        if (listEmptyResult) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        alertDialogBuilder.setTitle(fragment.getString(R.string.dialog_choose_key));

        // Every entry starts unchecked, so the selection begins empty.
        boolean[] checkArray = new boolean[keyPaths.size()];
        final CharSequence[] keyPathArray = keyPaths.toArray(new CharSequence[keyPaths.size()]);

        // Collects paths in the order they are ticked; unticking removes the path again, so the
        // list holds exactly the currently checked paths.
        final List<String> selectedKeyPaths = new ArrayList<>();

        alertDialogBuilder.setMultiChoiceItems(keyPathArray, checkArray,
                (dialog, which, isChecked) -> {
                    if (isChecked) {
                        selectedKeyPaths.add(keyPaths.get(which));
                    } else if (selectedKeyPaths.contains(keyPaths.get(which))) {
                        selectedKeyPaths.remove(keyPaths.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    // Pressing OK with nothing ticked only closes the dialog.
                    if (selectedKeyPaths.isEmpty()) return;

                    SshKeyFileLoader keyFileLoader = new SshKeyFileLoader();
                    // With exactly one key, nothing is saved here; the editor activity receives
                    // the loaded model under "ssh_key_extra" and returns its result to the
                    // fragment.
                    if (selectedKeyPaths.size() == 1) {
                        try {
                            SshKeyDBModel sshKeyModel = keyFileLoader.loadKey(selectedKeyPaths.get(0));
                            Intent actionIntent = new Intent(fragment.getActivity(), SshKeyManagerChangeActivity.class);
                            actionIntent.setAction("import");
                            Bundle extras = new Bundle();
                            extras.putParcelable("ssh_key_extra", sshKeyModel);
                            actionIntent.putExtras(extras);
                            fragment.startActivityForResult(actionIntent, 1105);
                        } catch (Throwable e) {
                            ThrowableExtension.printStackTrace(e);
                            Crashlytics.logException(e);
                            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.import_failed), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        for (String keyPath : selectedKeyPaths) {
                            try {
                                SshKeyDBModel sshKeyModel = keyFileLoader.loadKey(keyPath);
                                // Only keys saved directly get a timestamp, in the pattern
                                // "yyyy-MM-dd HH:mm:ss".
                                sshKeyModel.setDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                                // The label defaults to the file path in loadKey, so importing the
                                // same path twice skips the second copy.
                                if (!AdapterRegistry.getInstance().getSshKeyDbAdapter().isSshKeyExists(sshKeyModel.getLabel()))
                                    AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(sshKeyModel);

                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                        // The broadcast and the full sync run once after the loop, even if every
                        // key failed or was skipped.
                        Intent syncIntent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
                        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(syncIntent);
                        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * If the given list is empty, shows a toast with an appropriate message.
     *
     * @param context The context to show toast.
     * @param list    List to check.
     * @return {@code true} if the list is empty; {@code false} otherwise.
     */
    private static boolean checkListNotEmpty(Context context, List<String> list) {
        if (list.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.list_ssh_key_file_name_is_empty), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    public interface OnSdCardSearchListener {
        void onSdCardSearch();
    }

    /**
     * Main constructor.
     *
     * @param context  not null.
     * @param fragment null if we call selection from activity.
     */
    public KeyImportHelper(Context context, Fragment fragment) {
        // A null context fails at construction instead of at the first dialog or toast.
        if (context == null) throw new IllegalArgumentException("context is null");
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Only the fully mounted state counts; a read-only mount is treated as unavailable.
     */
    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public void showImportChoice() {
        if (!isSdCardMounted()) {
            Toast.makeText(context, context.getString(R.string.sd_card_not_available), Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(context.getString(R.string.dialog_import_way));
            CharSequence sequences[] = new CharSequence[]{
                    context.getString(R.string.import_file_manager),
                    context.getString(R.string.import_search_sd_card)
            };

            // Taps only record the choice; nothing happens until OK reads selectedOption.
            dialog.setSingleChoiceItems(sequences, selectedOption, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedOption = which;
                }
            });
            dialog.setPositiveButton(R.string.ok,
                    (dialogInterface, i) -> {
                        // When a fragment is present it starts the chooser, so the result goes to
                        // the fragment's onActivityResult rather than the activity's.
                        if (selectedOption == 0) {
                            Intent intent = new Intent(context, SshKeyChooserActivity.class);
                            intent.setAction(Intent.ACTION_MAIN);
                            if (fragment == null) {
                                ((Activity) context).startActivityForResult(intent, 12);
                            } else {
                                fragment.startActivityForResult(intent, 12);
                            }
                        } else if (selectedOption == 1) {
                            // The search itself is left to whoever registered through setListener,
                            // which must happen before OK is pressed.
                            listener.onSdCardSearch();
                        }
                    }
            );
            // A null click listener lets Cancel just dismiss the dialog.
            dialog.setNegativeButton(R.string.cancel, null);
            AlertDialog dialogMenu = dialog.create();
            dialogMenu.show();
        }
    }

    public void setListener(OnSdCardSearchListener listener) {
        this.listener = listener;
    }
}
