/*
 * Generates an SSH key pair with JSch and writes both halves as text into buffers the caller
 * supplies. The constructor fixes the key type, checks the size and keeps the passphrase. generate
 * then creates the pair and picks the private key format: OpenSSH for Ed25519, otherwise JSch's
 * default writer, encrypted when a passphrase is set.
 */
package com.valmenex.terminal.transport.ssh.keygen;

import android.text.TextUtils;

import com.valmenex.terminal.util.report.ErrorReporter;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;

public class SshKeyGenerator {

    private final KeyType keyType;
    private String passphrase;
    private int keySize;

    public SshKeyGenerator(final int keySize, final KeyType keyType,
                           final String passphrase)
            throws Exception {
        this.keyType = keyType;
        this.setKeySize(keySize);
        this.passphrase = passphrase;
    }

    /**
     * Only RSA sizes are range checked, 768 to 4096 inclusive. RSA 512 throws
     * IllegalArgumentException, while DSA 512 is stored as given.
     */
    private void setKeySize(int keySize) throws Exception {
        if (this.keyType == KeyType.RSA && (keySize < 768
                                            || keySize > 4096)) {
            throw new IllegalArgumentException("Invalid size of the key");
        } else {
            this.keySize = keySize;
        }

    }

    private int getKeySize() {
        return this.keySize;
    }

    public String getPassphrase() {
        return this.passphrase;
    }

    private KeyType getKeyType() {
        return this.keyType;
    }

    /**
     * Appends the keys to the two buffers rather than replacing their contents, and only after
     * every write has succeeded. On a JSchException both buffers are left untouched and false is
     * returned.
     */
    public boolean generate(StringBuffer publicKey, StringBuffer privateKey) {
        ByteArrayOutputStream privateKeyStream = new ByteArrayOutputStream();
        ByteArrayOutputStream publicKeyStream = new ByteArrayOutputStream();

        try {
            JSch jSch = new JSch();
            KeyPair keyPair = KeyPair.genKeyPair(jSch, KeyType.toJschType(
                    this.getKeyType()), this.getKeySize());
            if (this.getKeyType() == KeyType.ED25519) {
                // Ed25519 keys have no PEM form: jsch writes them in the OpenSSH format
                keyPair.writeOpenSSHv1PrivateKey(privateKeyStream,
                        TextUtils.isEmpty(this.getPassphrase()) ? null : this.getPassphrase().getBytes());
            } else if (!TextUtils.isEmpty(this.getPassphrase())) {
                keyPair.writePrivateKey(privateKeyStream, this.getPassphrase().getBytes());
            } else {
                keyPair.writePrivateKey(privateKeyStream);
            }

            // The public key is written with an empty comment.
            keyPair.writePublicKey(publicKeyStream, "");
            publicKey.append(publicKeyStream);
            privateKey.append(privateKeyStream);
            return true;
        } catch (JSchException e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
            return false;
        }
    }
}
