/*
 * Turns a private key file, plus an optional "<path>.pub" file next to it, into an SshKeyDBModel.
 * JSch first parses the key through addIdentity, which throws JSchException if the file cannot be
 * loaded. Only then is the raw text read. If no public key text is found, it is derived from the
 * private key, as long as that key is not encrypted.
 */
package com.server.auditor.ssh.client.keymanager;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SshKeyFileLoader {

    private String readFileAsString(File f) throws IOException {
        // Decodes the bytes with the platform default charset.
        return new String(readFileBytes(f));
    }

    private String readFileSafely(File f) {
        try {
            // Any failure, such as a missing .pub file, yields an empty string, which sends the
            // caller down the path that derives the public key.
            return new String(readFileBytes(f));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return "";
        }
    }

    /**
     * Copies the file into memory in 1024-byte chunks until read returns -1.
     */
    private byte[] readFileBytes(File f) throws IOException {
        InputStream is = new FileInputStream(f);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read = 0;

        while ((read = is.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }

        bos.flush();
        bos.close();
        is.close();
        return bos.toByteArray();
    }

    public SshKeyDBModel loadKey(String keyPath) throws JSchException, IOException {
        return loadKeyWithLabel(keyPath,null);
    }
    SshKeyDBModel loadKeyWithLabel(String keyPath, String label) throws JSchException, IOException {
        // A null or empty label falls back to the path: loadKey("/sdcard/id_rsa") produces the
        // label "/sdcard/id_rsa".
        if (TextUtils.isEmpty(label)) {
            label = keyPath;
        }
        String publicKeyFileName = keyPath + ".pub";
        File privateKey = new File(keyPath);
        File publicKey = new File(publicKeyFileName);
        JSch js = new JSch();
        // Runs only as a validation step; a .pub file is passed to JSch when one exists, along
        // with an empty passphrase.
        if (!publicKey.isFile()) {
            js.addIdentity(keyPath);
        } else {
            js.addIdentity(keyPath, publicKeyFileName, new byte[0]);
        }
        String private_key = readFileAsString(privateKey);
        String public_key = readFileSafely(publicKey);
        // Covers a missing, unreadable or empty .pub file.
        if (TextUtils.isEmpty(public_key)) {
            KeyPair keyPair = KeyPair.load(new JSch(), private_key.getBytes(), null);
            // An encrypted key is not derived here, so its public key stays empty.
            if (!keyPair.isEncrypted()) {
                ByteArrayOutputStream publicKeyStream = new ByteArrayOutputStream();
                // Writes with an empty comment, then trims the text and strips CR and LF so the
                // key is stored as a single line.
                keyPair.writePublicKey(publicKeyStream, "");
                public_key = publicKeyStream.toString().trim();
                if (!TextUtils.isEmpty(public_key)) {
                    public_key = public_key.replace("\n", "").replace("\r", "");
                }
            }
        }
        // The username field is always empty, and the public key is stored as "" rather than null
        // when none was obtained.
        return new SshKeyDBModel(label, "", private_key, TextUtils.isEmpty(public_key) ? "" : public_key);
    }
}
