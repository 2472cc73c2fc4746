/*
 * Static helpers for exporting keys: showing an export dialog, launching the export activity with
 * the key and its database id, testing whether a file loads as a key, sharing a key pair as two
 * files through FileProvider URIs, and clearing a cache folder. shareKeyPair sets the shared
 * static cacheDir before writeKeyFile uses it. clearCache works on the external-storage path in
 * cachePath, which is separate from the files directory shareKeyPair writes into.
 */
package com.server.auditor.ssh.client.keymanager.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.jcraft.jsch.JSch;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyExpActivity;
import com.server.auditor.ssh.client.utils.dialogs.ExportKeyDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import org.apache.commons.lang3.Validate;

public class KeyExporter {
    /**
     * Assigned on every shareKeyPair call; writeKeyFile resolves file names against it.
     */
    private static File cacheDir;
    private static final String cachePath =
            Environment.getExternalStorageDirectory() + File.separator + "Termius" + File.separator + "SshKeys" + File.separator + "Cache";

    private static Uri getShareUri(File keyFile) {
        // FileProvider throws IllegalArgumentException for a file outside the paths configured for
        // this authority.
        return FileProvider.getUriForFile(TermiusApplication.getAppContext(), "com.server.auditor.ssh.client.fileprovider", keyFile);
    }

    @NonNull
    private static File writeKeyFile(@NonNull String keyFileName, @NonNull byte[] key) {
        // Returns the File even if writing failed; callers check exists() before sharing it. An
        // existing file is overwritten because the stream opens in truncate mode.
        File cacheFile = new File(cacheDir, keyFileName);
        try {
            cacheFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(cacheFile);
            outputStream.write(key);
            outputStream.close();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return cacheFile;
    }

    public static void clearCache() {
        File file = new File(cachePath);
        // Deletes only direct children. A child directory that still has contents stays, and then
        // the final delete of the parent also fails.
        if (file.isDirectory()) {
            String[] list = file.list();
            if (list == null) return;
            for (int i = 0; i < list.length; i++) {
                File child = new File(file, list[i]);
                child.delete();
            }
        }
        file.delete();
    }

    public static void exportKey(Context context, SshKeyDBModel selectedKey) {
        (new ExportKeyDialog(context, selectedKey)).show();
    }

    public static void startKeyExportActivity(Context context,
                                             SshKeyDBModel selectedKey, long idOfKeyOfDataBase) {
        // A null key throws NullPointerException before any intent is built.
        Validate.notNull(selectedKey);
        Intent intent = new Intent(context, SshKeyExpActivity.class);
        intent.putExtra("ssh_key_extra", selectedKey);
        intent.putExtra("idOfKeyOfDataBase", idOfKeyOfDataBase);
        context.startActivity(intent);
    }

    // Accepts only readable files of a plausible key size that JSch can load as an identity.
    public static boolean isLoadableKeyFile(JSch jsch, File keyFile) {
        String absolutePath = keyFile.getAbsolutePath();
        // Accepts sizes from 201 to 10000 bytes: a 150-byte file returns false without JSch being
        // called. A file that loads also stays registered as an identity on the passed JSch
        // instance.
        if ((keyFile.length() > 200) && (keyFile.length() <= 10000) && keyFile.canRead()) {
            try {
                jsch.addIdentity(absolutePath);
            } catch (Exception re) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static void shareKeyPair(Context context, SshKeyDBModel selectedKey) {
        // Returns silently when external storage is not mounted, even though the files go to
        // internal storage.
        if (!ExportKeyDialog.isExternalStorageMounted()) return;

        String keyLabel = selectedKey.getLabel();
        ArrayList<Uri> keyUriList = new ArrayList<>();

        cacheDir = context.getFilesDir();
        // For the label "work", this writes "work.pub" and then "work", so the public key's URI
        // comes first in the list.
        File keyFile = writeKeyFile(keyLabel + ".pub", selectedKey.getPublicKey().getBytes());
        if (keyFile.exists()) {
            keyUriList.add(getShareUri(keyFile));
        }

        keyFile = writeKeyFile(keyLabel, selectedKey.getPrivateKey().getBytes());
        if (keyFile.exists()) {
            keyUriList.add(getShareUri(keyFile));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The wildcard type together with ACTION_SEND_MULTIPLE lets any app that accepts several
        // streams appear in the chooser titled "Email:".
        sendIntent.setType("*/*");
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, keyUriList);
        context.startActivity(Intent.createChooser(sendIntent, "Email:"));
    }
}
