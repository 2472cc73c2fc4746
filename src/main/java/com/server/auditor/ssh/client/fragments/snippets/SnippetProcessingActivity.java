/*
 * Hosts a single SnippetProcessingFragment in a frame created in code, filled from the intent on
 * first creation. The fragment runs the snippet either on host ids or on open session ids. The
 * back key is handed to the fragment while it is visible.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connections.SnippetProcessingFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;

/**
 * Runs a snippet on the hosts (or open sessions) picked in the snippet list and shows how each run goes.
 */
public class SnippetProcessingActivity extends AppCompatActivity {

    private SnippetProcessingFragment processingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame gets the content_frame id so that the fragment transaction and the later
        // lookup find it.
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content_frame);
        setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The intent is read only on first creation; after a restore the fragment manager has
        // already put the fragment back.
        if (savedInstanceState == null) {
            SnippetItem item = getIntent().getParcelableExtra("snippet_processing_snippet_item");
            boolean addExtension = getIntent().getBooleanExtra("snippet_processing_add_extension", false);
            ArrayList<Integer> hostIds = getIntent().getIntegerArrayListExtra("snippet_processing_host_ids_list");
            ArrayList<Integer> sessionIds = getIntent().getIntegerArrayListExtra("snippet_processing_session_ids_list");

            // A host id list wins over session ids; the add-extension flag is used only with
            // hosts.
            if (hostIds != null) {
                processingFragment = SnippetProcessingFragment.newInstance(item, addExtension, hostIds);
            } else {
                // Without either list the fragment is still created, with an empty list of
                // sessions.
                processingFragment = SnippetProcessingFragment.newInstance(item,
                        sessionIds != null ? sessionIds : new ArrayList<>());
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, processingFragment)
                    .commit();
        } else {
            // This finds the restored fragment again, so the back key still reaches it after
            // recreation.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof SnippetProcessingFragment) {
                processingFragment = (SnippetProcessingFragment) fragment;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the fragment is visible, its handleBack decides what back does, and the activity
        // is not closed here.
        if (processingFragment != null && processingFragment.isVisible()) {
            processingFragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }
}
