/*
 * Builds a display summary of a stored key: its database id, label and key type. JSch parses the
 * type from the private key, using the public key too when one is stored. If parsing fails, the
 * type stays the empty string.
 */
package com.server.auditor.ssh.client.keymanager;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyInfo {

    private int id;
    private String label;
    private String keyType = "";

    public SshKeyInfo(SshKeyDBModel sshKeyModel) {
        // The long database id is narrowed to int, so values outside int range wrap.
        this.id = (int) sshKeyModel.getIdInDatabase();
        this.label = sshKeyModel.getLabel();

        try {
            KeyPair kpair = KeyPair.load(
                    new JSch(),
                    sshKeyModel.getPrivateKey().getBytes(),
                    TextUtils.isEmpty(sshKeyModel.getPublicKey())
                            ? null
                            : sshKeyModel.getPublicKey().getBytes());
            this.keyType = kpair.getKeyTypeString();
        } catch (JSchException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getKeyType() {
        return keyType;
    }
}
