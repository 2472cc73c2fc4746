/*
 * Generates a new SSH key pair on AsyncTask's background thread and stores it. SshKeyGenerator
 * fills two buffers, and the resulting text is wrapped in an SshKeyDBModel with the current
 * timestamp, posted through the API adapter, and followed by a full sync. If generation throws or
 * returns false, the task is cancelled, so under AsyncTask's contract onCancelled runs instead of
 * onPostExecute.
 */
package com.server.auditor.ssh.client.keymanager;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.valmenex.terminal.transport.ssh.keygen.KeyType;
import com.valmenex.terminal.transport.ssh.keygen.SshKeyGenerator;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SshKeyCreateTask extends AsyncTask<Void, Void, Void> {

    private String label;
    private String username;
    private Integer port;

    private KeyType transport;
    private boolean useUsernameAsLabel;

    /**
     * Package-private, so only classes in this package create the task.
     */
    SshKeyCreateTask(String label, String username, Integer port, KeyType transport,
                     boolean useUsernameAsLabel) {
        this.label = label;
        this.username = username;
        this.port = port;
        this.transport = transport;
        this.useUsernameAsLabel = useUsernameAsLabel;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected Void doInBackground(Void... voids) {
        StringBuffer private_key = new StringBuffer();
        StringBuffer public_key = new StringBuffer();
        boolean isKeyGenerated;
        try {
            // The buffers are read only when the generator reports success.
            isKeyGenerated = new SshKeyGenerator(port, transport, username)
                    .generate(public_key, private_key);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            ErrorReporter.getInstance().getHandler().reportError(e);
            cancel(true);
            isKeyGenerated = false;
        }

        if (isKeyGenerated) {
            String keyLabel = label;
            String privateKeyText = private_key.toString();
            String publicKeyText = public_key.toString();
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            SshKeyDBModel sshKeyModel;
            // The second model field receives the username only when useUsernameAsLabel is set;
            // otherwise it is null.
            sshKeyModel = new SshKeyDBModel(keyLabel, useUsernameAsLabel ? username : null,
                    privateKeyText, publicKeyText, dateTime);
            AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(sshKeyModel);
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        } else {
            cancel(true);
        }
        return null;
    }
}
