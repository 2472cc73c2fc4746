/*
 * Reads the key from the ssh_key_extra extra and closes at once with a toast if the key has no
 * public part. The list shows only hosts of type ssh or both_ssh_telnet, kept in a list parallel
 * to the labels. Tapping one builds a shell command from the public key, sets it as that host's
 * startup snippet and launches the connection.
 */
package com.server.auditor.ssh.client.keymanager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Exports a key's public part to a host: the user picks an SSH host, a terminal session opens on it and
 * appends the public key to ~/.ssh/authorized_keys.
 */
public class SshKeyExpActivity extends AppCompatActivity {

    private SshKeyDBModel key;
    /**
     * Kept in the same order as the labels given to the adapter, so a tapped position indexes the
     * chosen host.
     */
    private final List<Host> hosts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = getIntent().getParcelableExtra("ssh_key_extra");
        if (key == null || TextUtils.isEmpty(key.getPublicKey())) {
            Toast.makeText(this, "The key has no public part to export", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Export " + key.getLabel() + " to host");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        List<String> labels = new ArrayList<>();
        List<Host> allHosts = AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter();
        if (allHosts != null) {
            for (Host host : allHosts) {
                if (host.getType() == ConnectionType.ssh || host.getType() == ConnectionType.both_ssh_telnet) {
                    hosts.add(host);
                    labels.add(host.getHeaderText());
                }
            }
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> exportTo(hosts.get(position)));
        setContentView(listView);
    }

    static String buildExportScript(String publicKey) {
        // Trims the key and rewrites each single quote as '\'' so it can sit inside a
        // single-quoted echo argument, e.g. a'b becomes echo 'a'\''b'.
        String escapedKey = publicKey.trim().replace("'", "'\\''");
        // Each step runs only if the one before it succeeded, and the key is appended, so keys
        // already in authorized_keys stay.
        return "mkdir -p ~/.ssh && chmod 700 ~/.ssh && echo '" + escapedKey
                + "' >> ~/.ssh/authorized_keys && chmod 600 ~/.ssh/authorized_keys";
    }

    private void exportTo(Host host) {
        SnippetItem exportSnippet = new SnippetItem(buildExportScript(key.getPublicKey()), 0);
        exportSnippet.setExecute(true);
        host.getSafeSshProperties().setStartupSnippet(exportSnippet);
        ConnectionLauncher.connectAndShow(this, host);
        // The activity closes as soon as the connection is launched and sets no result.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
