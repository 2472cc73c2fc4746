/*
 * Host chooser that is launched for a result: it shows a tabbed host picker fragment and, when the
 * user taps a host or a bucket, returns that object to the caller and closes. The activity
 * registers itself as both selection listeners of the fragment. Each of the two callbacks ends the
 * activity with the same result code and differs only in the extra key, "host" or "bucket". The Up
 * button is handled like the back key.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.TabbedHostPicker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

public class SftpHostPickerActivity extends SshBaseFragmentActivity implements HostListFragment.BucketSelectionListener, HostListFragment.HostSelectionListener {

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(R.string.host_picker_connect_to);
    }

    @Override
    public void onHostSelected(Host host) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("host", host);
        // Callers tell a host from a bucket by which extra is present, since both selection paths
        // use this same result code.
        setResult(9583, returnIntent);
        finish();
    }

    @Override
    public void onBucketSelected(HostBucketWrapper bucket) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("bucket", bucket);
        setResult(9583, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When launched from the terminal, the overlay action bar and fullscreen flags are applied
        // before super.onCreate and setContentView, because window features must be requested
        // before the content view is installed.
        if(getIntent().getBooleanExtra("is_in_terminal", false)){
            this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sftp_host_picker_layout);
        setupToolbar();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Using replace rather than add keeps a single picker in content_frame if onCreate runs
        // again after the activity is recreated.
        transaction.replace(R.id.content_frame,TabbedHostPicker.newInstance(this, this));
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
