/*
 * Builds the two-pane file browser: onCreateView makes one SftpManager, one SftpTransferHelper and
 * two pane fragments shown in a ViewPager, and onViewCreated connects each pane on a posted task.
 * Picking a host in a pane goes through setupPane's listener to connectPane or connectBucket.
 * Those show progress and ask the manager for a session, passing a listener from
 * createConnectionListener that is bound to that pane. When the session is ready, the listener
 * gives it to the pane and records its connection in leftConnection or rightConnection through
 * onConnectionChanged. Those records feed startSessionWithSnippet, and the close-all menu item
 * resets both to the local connection. While the fragment is started, a connectivity receiver
 * reports network loss and return to the manager.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.DualActionListener;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.receivers.NetworkBroadcastReceiver;
import com.server.auditor.ssh.client.sftp.AbstractSftpController;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;
import com.server.auditor.ssh.client.sftp.SftpManager;
import com.server.auditor.ssh.client.sftp.SftpTransferHelper;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SFTP screen: two file panes (swiped in a pager), each browsing a host picked for it (SSH host, the
 * device itself or an Amazon S3 bucket); files are copied from one pane to the other.
 */
public class SftpFragment extends Fragment {

    /**
     * An Amazon S3 bucket with the credentials to open it.
     */
    public static class S3Connection implements Parcelable {

        /**
         * Read in this file only by connectBucket, to build BasicAWSCredentials together with
         * secretKey.
         */
        private final String accessKey;
        private final String secretKey;
        /**
         * Only the bucket's name and creation date are written to a Parcel, so a bucket rebuilt
         * from a Parcel carries just those two values.
         */
        private final Bucket bucket;
        private final String regionName;

        public S3Connection(String accessKey, String secretKey, Bucket bucket, String regionName) {
            this.accessKey = accessKey;
            this.secretKey = secretKey;
            this.bucket = bucket;
            this.regionName = regionName;
        }

        /**
         * Reads the values in exactly the order writeToParcel writes them: access key, secret key,
         * bucket name, creation time, region. Changing the order on one side only would shift
         * every later value.
         */
        protected S3Connection(Parcel in) {
            accessKey = in.readString();
            secretKey = in.readString();
            bucket = new Bucket(in.readString());
            // -1 is the marker writeToParcel writes for a bucket with no creation date, so such a
            // bucket comes back with the date unset.
            long creationDate = in.readLong();
            if (creationDate != -1) {
                bucket.setCreationDate(new Date(creationDate));
            }
            regionName = in.readString();
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public Bucket getBucket() {
            return bucket;
        }

        public String getRegionName() {
            return regionName;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(accessKey);
            dest.writeString(secretKey);
            dest.writeString(bucket.getName());
            // A missing date is still written as the long -1, so the long slot is always present
            // and the region string that follows stays aligned for the reading constructor.
            dest.writeLong(bucket.getCreationDate() != null ? bucket.getCreationDate().getTime() : -1);
            dest.writeString(regionName);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by the Parcelable contract, so the framework can rebuild S3Connection objects
         * from a Parcel, for example when one is passed in a Bundle.
         */
        public static final Creator<S3Connection> CREATOR = new Creator<S3Connection>() {
            @Override
            public S3Connection createFromParcel(Parcel in) {
                return new S3Connection(in);
            }

            @Override
            public S3Connection[] newArray(int size) {
                return new S3Connection[size];
            }
        };
    }

    /** What a pane is connected to. */
    protected static class PaneConnection {
        private Connection connection;

        PaneConnection(Connection connection) {
            this.connection = connection;
        }

        public Connection getConnection() {
            return connection;
        }
    }

    /** A file pane; leaving the panel ends its file selection. */
    public static class PaneFragment extends SftpFileSystemFragment {
        public void onSelectionEnd() {
            cancelSelection();
        }
    }

    protected boolean tabsEnabled = true;
    protected ViewPager pager;
    protected PaneFragment leftFragment;
    protected PaneFragment rightFragment;
    /**
     * Both panes start on the local device connection. setSingleConnection can replace the left
     * one before the view exists; onConnectionChanged replaces either one once a pane connects.
     */
    protected PaneConnection leftConnection = new PaneConnection(SftpManager.localConnection);
    protected PaneConnection rightConnection = new PaneConnection(SftpManager.localConnection);
    /**
     * Set by startSessionWithSnippet to the record of the pane chosen by pager position.
     */
    protected PaneConnection selectedConnection;

    private SftpManager sftpManager;
    private SftpTransferHelper transferHelper;
    /**
     * The same receiver instance is registered in onStart and unregistered in onStop, so each
     * register call is matched by one unregister.
     */
    private final NetworkBroadcastReceiver networkReceiver = new NetworkBroadcastReceiver();

    public int getTitleResId() {
        return R.string.nav_sftp;
    }

    public boolean isTabsEnabled() {
        return tabsEnabled;
    }

    /** The connection the first pane opens with (the side panel's session). */
    public void setSingleConnection(Connection connection) {
        // A null connection leaves the left pane on what it already had. A call made before
        // onViewCreated's posted task runs decides what the left pane opens first, because that
        // task reads leftConnection.
        if (connection != null) {
            leftConnection = new PaneConnection(connection);
        }
    }

    /**
     * Returns false here. setupPane passes this value to each pane's setInTerminal, so a subclass
     * that overrides it changes how both panes are set up.
     */
    protected boolean isSingleFilesystemMode() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    // Connectivity changes reach the manager: once the network is back, the sessions that lost it connect again.
    @Override
    public void onStart() {
        super.onStart();
        networkReceiver.setListener(new DualActionListener() {
            @Override
            public void onPrimary() {
                sftpManager.setNetworkAvailable(true);
            }

            @Override
            public void onSecondary() {
                sftpManager.setNetworkAvailable(false);
            }
        });
        // onCreateView runs before onStart in the fragment lifecycle, so sftpManager is already
        // assigned when this receiver can first call the listener.
        getActivity().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(networkReceiver);
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each creation of the view makes a new manager and transfer helper, and the panes and
        // pager built below share these two objects.
        sftpManager = new SftpManager(getActivity());
        transferHelper = new SftpTransferHelper(this);

        leftFragment = new PaneFragment();
        rightFragment = new PaneFragment();
        // transferHelper must exist before this point, because setupPane hands it to each pane as
        // its file action handler.
        setupPane(leftFragment, true);
        setupPane(rightFragment, false);

        List<Fragment> panes = new ArrayList<>();
        panes.add(leftFragment);
        panes.add(rightFragment);
        // The panes go in pager order, left at 0 and right at 1. This is the same order that
        // startSessionWithSnippet assumes for pagerPosition.
        transferHelper.setFragments(panes);

        pager = new ViewPager(inflater.getContext());
        pager.setId(R.id.view_pager);
        // There are two pages and an offscreen limit of 1, so the pane that is not in view stays
        // created and keeps its session and listing.
        pager.setOffscreenPageLimit(1);
        // getItem returns the panes built above by position, so the pager is given leftFragment
        // and rightFragment.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return panes.get(position);
            }

            @Override
            public int getCount() {
                return panes.size();
            }
        });
        return pager;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The connect calls are posted so they run after the pager has attached the pane
        // fragments. Before that, connectPane skips a pane whose isAdded is still false.
        pager.post(() -> {
            connectPane(leftFragment, leftConnection.getConnection());
            connectPane(rightFragment, rightConnection.getConnection());
        });
    }

    private void setupPane(SftpFileSystemFragment pane, boolean left) {
        pane.setInTerminal(isSingleFilesystemMode());
        pane.setFileActionHandler(transferHelper);
        // An S3 host wrapper that carries an S3Connection goes to connectBucket, and every other
        // non-null host goes to connectPane. A null pick does nothing.
        pane.setHostPickerListener(host -> {
            if (host instanceof HostBucketWrapper && ((HostBucketWrapper) host).getS3Connection() != null) {
                connectBucket(pane, (HostBucketWrapper) host);
            } else if (host != null) {
                connectPane(pane, host);
            }
        });
    }

    private SftpConnectionListener createConnectionListener(SftpFileSystemFragment pane) {
        return new SftpConnectionListener() {
            @Override
            public void onSessionReady(AbstractSftpController session) {
                // A session that arrives after this fragment is detached is dropped, so nothing is
                // applied to a pane that is gone.
                if (!isAdded()) {
                    return;
                }
                pane.dismissProgress();
                pane.setFileSystem(session);
                // Records the connection the session reports, rather than the one requested, so
                // the menu and snippet actions use what actually opened.
                onConnectionChanged(pane, session.getConnection());
            }

            @Override
            public void onError(String message) {
                // With no activity, the fragment is detached and the error is dropped without a
                // toast.
                if (getActivity() == null) {
                    return;
                }
                // runOnUiThread lets this callback come from any thread, while the progress and
                // toast are still handled on the main thread.
                getActivity().runOnUiThread(() -> {
                    pane.dismissProgress();
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onConnectionClosed() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(pane::dismissProgress);
                }
            }
        };
    }

    private void connectPane(SftpFileSystemFragment pane, Connection connection) {
        // A null connection, or a pane that is not attached yet, is skipped; the pane keeps
        // whatever it showed.
        if (connection == null || !pane.isAdded()) {
            return;
        }
        pane.showConnectionProgress(connection.getUri(), connection.getId(), null, true);
        // The connection's id goes to the manager, and the listener is made for this pane, so the
        // result reaches the pane that asked for it.
        sftpManager.connect(connection, connection.getId(), createConnectionListener(pane));
    }

    private void connectBucket(SftpFileSystemFragment pane, HostBucketWrapper bucketHost) {
        S3Connection s3 = bucketHost.getS3Connection();
        // A bucket has no URI or id to show, so the progress appears without them.
        pane.showConnectionProgress(null, 0, null, true);
        sftpManager.connectS3(new BasicAWSCredentials(s3.getAccessKey(), s3.getSecretKey()), s3.getBucket(),
                createConnectionListener(pane));
        // Unlike connectPane, this records the pane's connection at once, before the S3 session is
        // ready. It records the bucket wrapper, not a connection reported by the session.
        onConnectionChanged(pane, bucketHost);
    }

    /** Remembers what a pane is connected to. */
    public void onConnectionChanged(SftpFileSystemFragment pane, Connection connection) {
        // Panes are matched by identity, and a pane that is neither of the two is ignored.
        if (pane == leftFragment) {
            leftConnection = new PaneConnection(connection);
        } else if (pane == rightFragment) {
            rightConnection = new PaneConnection(connection);
        }
    }

    /**
     * Opens a terminal on the host of the given pane and runs the script there (e.g. an editor on a file).
     */
    public void startSessionWithSnippet(String snippetScript, int pagerPosition) {
        // Position 1 picks the right pane, and any other value, including 0, picks the left pane.
        selectedConnection = pagerPosition == 1 ? rightConnection : leftConnection;
        Connection connection = selectedConnection != null ? selectedConnection.getConnection() : null;
        if (connection == null) {
            return;
        }
        // The startup snippet and the SFTP flags below are set on the object that cloneConnection
        // returns, not on the pane's recorded connection object.
        Connection connectionToUse = connection.cloneConnection();
        SnippetItem snippet = new SnippetItem(snippetScript, -1);
        // A connection with no SSH properties gets no startup snippet; it still gets the SFTP
        // command and the edit flag.
        if (connectionToUse.getSshProperties() != null) {
            connectionToUse.getSshProperties().setStartupSnippet(snippet);
        }
        // Every occurrence of "; exit" is removed, so "vim a.txt; exit" is stored as the SFTP
        // command "vim a.txt".
        connectionToUse.setSftpCommand(snippetScript.replace("; exit", ""));
        connectionToUse.setSftpEdit(true);
        ConnectionLauncher.connectAndShow(getActivity(), connectionToUse);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each item is added only if the menu lacks it, so creating the menu again does not
        // duplicate either item.
        if (menu.findItem(R.id.close_all_sftp) == null) {
            menu.add(Menu.NONE, R.id.close_all_sftp, Menu.NONE, R.string.close_all_connection);
        }
        if (menu.findItem(R.id.sftp_preferences) == null) {
            menu.add(Menu.NONE, R.id.sftp_preferences, Menu.NONE, R.string.preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close_all_sftp) {
            // Both records and both panes go back to the local connection, and connectPane opens
            // it again in each pane.
            leftConnection = new PaneConnection(SftpManager.localConnection);
            rightConnection = new PaneConnection(SftpManager.localConnection);
            connectPane(leftFragment, SftpManager.localConnection);
            connectPane(rightFragment, SftpManager.localConnection);
            return true;
        } else if (item.getItemId() == R.id.sftp_preferences) {
            // the panes list again with the new settings
            new SftpDialogs().showSettingsDialog(getActivity(), (dialog, which) -> {
                // Both panes reload the hidden setting once the settings dialog reports a choice.
                leftFragment.loadHiddenSetting();
                rightFragment.loadHiddenSetting();
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each pane that is attached receives the full result, and a pane that is null or detached
        // is skipped.
        if (leftFragment != null && leftFragment.isAdded()) {
            leftFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (rightFragment != null && rightFragment.isAdded()) {
            rightFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
