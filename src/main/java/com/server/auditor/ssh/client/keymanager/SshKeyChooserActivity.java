/*
 * Runs a small file browser over a ListView. showDirectory refills two parallel lists, the File
 * entries and the adapter's labels, and a tap either descends into a directory or loads the file
 * through SshKeyFileLoader and returns it. Browsing starts at external storage and back climbs one
 * level at a time; back at the storage root and the Up button both finish with RESULT_CANCELED.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user walk the shared storage and pick a key file; the picked file comes back as the result's data
 * (a file:// URI) with the key loaded from it (extra "ssh_key_extra"). A file that is no key is refused.
 */
public class SshKeyChooserActivity extends AppCompatActivity {

    /**
     * Label for the first row, which stands for the parent directory.
     */
    private static final String PARENT_ENTRY = "..";

    private File currentDir;
    /**
     * Kept in the same order as the adapter's labels, so a tapped position indexes the matching
     * File.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(position));
        setContentView(listView);

        File start = Environment.getExternalStorageDirectory();
        // Falls back to the app's private files directory when there is no external storage
        // directory.
        if (start == null || !start.isDirectory()) {
            start = getFilesDir();
        }
        showDirectory(start);
    }

    private void showDirectory(File dir) {
        currentDir = dir;
        entries.clear();
        adapter.clear();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(dir.getAbsolutePath());
        }
        // The parent row is shown only when a parent exists and can be read, so the file system
        // root has none.
        if (dir.getParentFile() != null && dir.getParentFile().canRead()) {
            entries.add(dir.getParentFile());
            adapter.add(PARENT_ENTRY);
        }
        File[] files = dir.listFiles();
        // listFiles gives null for a directory it cannot list, which then shows only the parent
        // row.
        if (files != null) {
            // Directories sort before files, then names compare ignoring case, e.g. a directory b/
            // comes before a file a.pem, and A.pem before b.pem.
            Arrays.sort(files, (a, b) -> {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            });
            for (File file : files) {
                // Hidden entries stay out of the list; .ssh is the one exception, so keys in it
                // can be reached.
                if (file.isHidden() && !file.getName().equals(".ssh")) {
                    continue;
                }
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void onEntryClicked(int position) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            showDirectory(file);
        } else {
            SshKeyDBModel key;
            try {
                key = new SshKeyFileLoader().loadKey(file.getAbsolutePath());
            } catch (Exception e) {
                Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
                return;
            }
            Intent result = new Intent();
            result.setData(Uri.fromFile(file));
            result.putExtra("ssh_key_extra", key);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        File parent = currentDir != null ? currentDir.getParentFile() : null;
        File root = Environment.getExternalStorageDirectory();
        // Climbs only when the current directory is not the storage root and its parent is
        // readable; otherwise the activity closes as cancelled, so from the fallback files
        // directory it keeps climbing until a parent can't be read or there is none.
        if (parent != null && root != null && !currentDir.equals(root) && parent.canRead()) {
            showDirectory(parent);
        } else {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
