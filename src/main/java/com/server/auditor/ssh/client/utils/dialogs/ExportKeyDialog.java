/*
 * Offers a dialog that writes an SSH key pair to external storage as two files. The constructor
 * builds the dialog at once, filling in the key's label as the file name and a fixed folder under
 * external storage. Pressing the positive button runs exportKey with whatever the user typed.
 * exportKey writes the public key to "<name>.pub" and the private key to "<name>" in that folder,
 * then reports the outcome with a toast.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExportKeyDialog {

    private final Context context;
    private final AlertDialog dialog;

    public ExportKeyDialog(Context context, SshKeyDBModel sshKey) {
        super();
        this.context = context;
        dialog = createDialog(sshKey);
    }

    private AlertDialog createDialog(final SshKeyDBModel sshKey) {
        View rootView = View.inflate(context, R.layout.export_key_dialog, null);
        final EditText keyNameEdit = (EditText) rootView.findViewById(R.id.key_name);
        final EditText keyDirectoryEdit = (EditText) rootView.findViewById(R.id.key_directory);

        // The default folder is two nested subfolders below the external storage root.
        String keysDirectory = Environment.getExternalStorageDirectory() + File.separator +
                "Shellwise" + File.separator + "SshKeys";

        keyNameEdit.setText(sshKey.getLabel());
        keyDirectoryEdit.setText(keysDirectory);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_export_key)
                .setView(rootView)
                .setPositiveButton(R.string.dialog_positive_export_key, (dialog, which) -> {
                    // exportKey's boolean result is not used here; success or failure shows only
                    // through its toast.
                    exportKey(keyDirectoryEdit.getText().toString(), keyNameEdit.getText().toString(), sshKey);
                })
                .setNegativeButton(R.string.dialog_negative_export_key, null)
                .create();
    }

    /**
     * Returns false without any toast when storage is not mounted or either path part is null.
     */
    private boolean exportKey(String dirName, String keyName, SshKeyDBModel currentKey) {
        if (!isExternalStorageMounted()) {
            return false;
        }

        if (keyName == null || dirName == null) {
            return false;
        }

        // Creates the folder and any missing parents. If this fails, createNewFile below throws
        // IOException and the failure toast is shown.
        new File(dirName).mkdirs();
        // With name "id" and folder "/sdcard/keys" the files are "/sdcard/keys/id.pub" and
        // "/sdcard/keys/id". Existing files are truncated and rewritten by the output streams.
        File pubKeyFile = new File(dirName, keyName + ".pub");
        File privateKeyFile = new File(dirName, keyName);

        try {
            pubKeyFile.createNewFile();
            privateKeyFile.createNewFile();

            FileOutputStream fileOutputPubStream = new FileOutputStream(pubKeyFile);
            // getBytes encodes the key text with the platform default charset.
            fileOutputPubStream.write(currentKey.getPublicKey().getBytes());
            fileOutputPubStream.close();
            // Asks the media scanner to index the new file so other apps can see it without
            // waiting for a rescan.
            MediaScannerConnection.scanFile(TermiusApplication.getTermiusAppContext(), new String[]{pubKeyFile.getAbsolutePath()}, null, null);

            FileOutputStream fileOutputPrivateStream = new FileOutputStream(privateKeyFile);
            fileOutputPrivateStream.write(currentKey.getPrivateKey().getBytes());
            fileOutputPrivateStream.close();
            MediaScannerConnection.scanFile(TermiusApplication.getTermiusAppContext(), new String[]{privateKeyFile.getAbsolutePath()}, null, null);

            Toast.makeText(context, R.string.toast_export_sucsses, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(context, R.string.toast_export_failed, Toast.LENGTH_SHORT).show();
            ThrowableExtension.printStackTrace(e);
            return false;
        }
        return true;
    }

    /**
     * True only when the state is MEDIA_MOUNTED; a read-only mount counts as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Ignores repeated calls while the dialog is already on screen.
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
