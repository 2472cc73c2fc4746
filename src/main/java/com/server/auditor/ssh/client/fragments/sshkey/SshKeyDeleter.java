/*
 * Deletes a stored SSH key through the API adapter, but first checks whether any remote host's
 * identity uses that key. If no host uses it, the key is removed at once. Otherwise a confirmation
 * dialog lists the hosts, and OK deletes the key. The callback fires after a deletion only when
 * the caller's flag is true or the user confirmed in the dialog, so setCallback must come before
 * any such deletion.
 */
package com.server.auditor.ssh.client.fragments.sshkey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogFactory;

import java.util.ArrayList;
import java.util.List;

public class SshKeyDeleter {

    /**
     * Both adapters are fetched from the registry once, in the constructor.
     */
    private SshKeyDBAdapter keyDbAdapter;
    private SshKeyApiAdapter keyApiAdapter;
    private AlertDialog.Builder dialogBuilder;
    private SshKeyDeleteCallback callback;

    public SshKeyDeleter(AlertDialog.Builder builder) {
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();

        this.keyDbAdapter = adapterRegistry.getSshKeyDbAdapter();
        this.keyApiAdapter = adapterRegistry.getSshKeyApiAdapter();

        this.dialogBuilder = builder;
    }

    /**
     * Groups the key users of every remote host by key id, then returns the group for the
     * requested id. Example: if hosts A and B use key 7, asking for 7 returns [A, B], and asking
     * for 3 returns null.
     */
    private List<Connection> findHostsUsingKey(int keyId) {
        SparseArray<List<Connection>> keyUsers = new SparseArray<>();
        AdapterRegistry ar = AdapterRegistry.getInstance();
        List<Host> hosts = ar.getHostsDbAdapter().getItemsForBaseAdapter();
        for (Host host : hosts) {
            Identity identity = null;
            if (host.getHostType() == ConnectionHostType.remote) {
                identity = host.getSafeSshProperties().getIdentity();
            }
            if (identity != null && identity.getSshKey() != null) {
                // The database id is narrowed to int to serve as the SparseArray key.
                int hostKeyId = (int) identity.getSshKey().getIdInDatabase();
                List<Connection> users = keyUsers.get(hostKeyId);
                if (users == null) {
                    users = new ArrayList<>();
                    keyUsers.put(hostKeyId, users);
                }
                users.add(host);
            }
        }
        return keyUsers.get(keyId);
    }

    public SshKeyDeleteCallback getCallback() {
        return callback;
    }

    /**
     * Loads the key by local id and passes it to the API adapter's deleteItem; the callback is
     * notified only when readyToKeyGeneration is true.
     */
    public void deleteKeyById(long keyId, boolean readyToKeyGeneration) {
        keyApiAdapter.deleteItem(keyDbAdapter.getItemByLocalId(keyId));
        if (readyToKeyGeneration) {
            callback.onKeyDeleted();
        }
    }

    public void setCallback(SshKeyDeleteCallback callback) {
        this.callback = callback;
    }

    public void deleteKey(final SshKeyInfo keyInfo, final boolean readyToKeyGeneration) {
        if (keyInfo == null) {
            throw new IllegalArgumentException("I can not delete null ssh key");
        }

        List<Connection> lockedHosts = findHostsUsingKey(keyInfo.getId());

        // A key with no users is deleted straight away, passing on the caller's flag.
        if (lockedHosts == null || lockedHosts.isEmpty()) {
            deleteKeyById(keyInfo.getId(), readyToKeyGeneration);
        } else {

            // One listener serves both buttons, but only the positive button deletes. It always
            // passes true, so the callback fires even when the caller passed false.
            DialogInterface.OnClickListener clickListener = (dialog, which) -> {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        deleteKeyById(keyInfo.getId(), true);
                        break;
                }
                dialog.cancel();
                dialog.dismiss();
            };

            AlertDialogFactory dialogFactory = new AlertDialogFactory(dialogBuilder);
            // The factory supplies the dialog text from the key label and the hosts using the key.
            dialogFactory.deleteKeyDialog(keyInfo.getLabel(), lockedHosts)
                    .setPositiveButton(R.string.ok, clickListener)
                    .setNegativeButton(R.string.cancel, clickListener)
                    .create()
                    .show();
        }
    }

    /**
     * Notified after a key deletion whenever deleteKeyById is asked to report it.
     */
    public interface SshKeyDeleteCallback {
        void onKeyDeleted();

    }
}
