/*
 * Tests the SFTP section end to end under Robolectric. Each test starts an in-process SSH server
 * rooted in a fresh temp dir, binds the app's SessionStorageService by hand, launches the app and
 * drives the panes. pumpUntil carries every wait: it runs the main looper, starts the
 * TransferService and SshUserInfoActivity the app only asks for, and polls a condition until a
 * timeout. Panes are found by their ViewPager fragment tags, listings are read from each pane's
 * adapter, and dialogs are taken as the latest one Robolectric recorded. In startApp the service
 * is bound before SessionManager is cleared and the app is launched.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.AwsSdkTestRunner;
import com.server.auditor.ssh.client.LocalSshServer;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsBucketsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpListAdapter;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.stubs.S3Server;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import com.valmenex.terminal.transport.local.LocalSftpChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SFTP section from the app's start: a saved host is picked for a pane, its host key accepted, and the pane
 * browses the in-process SFTP server's root (a temp dir made for the run); an S3 bucket of the in-process S3 stand-in
 * is picked with an access key, its objects listed and one downloaded to the device's pane. The SFTP preferences
 * of the screen's menu hide dot-files.
 */
@RunWith(AwsSdkTestRunner.class)
public class SftpTest {

    /**
     * The credentials the server is made with and the saved host's identity logs in with.
     */
    private static final String USER = "tester";
    private static final String PASSWORD = "sftp-pass";

    /**
     * Temp directory the SSH server serves; tests seed files here and check results in it
     * directly.
     */
    private Path root;
    private LocalSshServer server;
    private Application app;
    private FragmentActivity launcher;
    /**
     * Created in startApp, handed to the application's bind requests, and destroyed in stop.
     */
    private ServiceController<SessionStorageService> service;
    /**
     * The host-key dialog activity, kept so that later intents reach the same instance through
     * newIntent while it is open.
     */
    private ActivityController<SshUserInfoActivity> dialogActivity;
    /**
     * Created on the first TransferService intent and reused after that; it stays null in tests
     * that start none, which stop checks.
     */
    private ServiceController<TransferService> transferService;

    @Before
    public void startApp() throws Exception {
        // Seeds the root with one file and one directory, the names the listing checks wait for.
        root = Files.createTempDirectory("sftp-root");
        Files.write(root.resolve("alpha.txt"), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.createDirectory(root.resolve("beta-dir"));
        server = new LocalSshServer(USER, PASSWORD, null, root);
        // Cleared so this test builds a new AdapterRegistry instead of reusing the last test's.
        clearSingleton(AdapterRegistry.class);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SessionStorageService.class).create();
        // Robolectric returns this binder to every bindService call for the component, so the app
        // talks to this test's service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                service.get().onBind(new Intent(app, SessionStorageService.class)));
        // Forget the last test's SessionManager only once the service is bound: a thread of the last test's
        // sessions that still asks for it then binds to this test's service
        clearSingleton(SessionManager.class);
        launcher = (FragmentActivity) AppStartTest.launch().get();
    }

    @After
    public void stop() throws Exception {
        if (transferService != null) {
            transferService.destroy();
        }
        service.destroy();
        server.close();
    }

    /**
     * Picks the saved host for the first pane, accepts its host key, and waits up to 20 seconds
     * for the seeded file and directory to be listed.
     */
    @Test
    public void pickedHostListsTheServersFiles() throws Exception {
        SftpFileSystemFragment pane = openSftpSection(0);
        pickHost(pane, saveHost());

        acceptHostKey();
        assertTrue("the pane lists the server's files: " + names(pane),
                pumpUntil(() -> names(pane).contains("alpha.txt") && names(pane).contains("beta-dir"), 20000));
    }

    @Test
    public void fileIsUploadedAndDownloadedByteEqual() throws Exception {
        // Different seeds give different contents, so a file swapped with the other one would fail
        // the byte comparison.
        byte[] upload = randomBytes(1);
        byte[] download = randomBytes(2);
        // The device's files, as the local pane browses them (the app keeps the path of the first run's storage)
        File device = new File(new LocalSftpChannel().getHomePath());
        device.mkdirs();
        // Deleted first, so a file left by an earlier run cannot make the download check pass.
        Files.deleteIfExists(new File(device, "down.bin").toPath());
        Files.write(new File(device, "up.bin").toPath(), upload);
        Files.write(root.resolve("down.bin"), download);
        SftpFileSystemFragment remote = openSftpSection(0);
        SftpFileSystemFragment local = pane(1);
        pickHost(remote, saveHost());
        acceptHostKey();
        // Both panes must list their file before acting, since runOnSelected finds a row by its
        // listed position.
        assertTrue(pumpUntil(() -> names(remote).contains("down.bin") && names(local).contains("up.bin"), 20000));

        runOnSelected(local, "up.bin", R.id.send);
        assertTrue("the upload shows in the server's listing: " + names(remote),
                pumpUntil(() -> names(remote).contains("up.bin"), 20000));
        // Compared on the server side, read straight from the temp root.
        assertArrayEquals(upload, Files.readAllBytes(root.resolve("up.bin")));

        runOnSelected(remote, "down.bin", R.id.send);
        assertTrue("the download shows in the device's listing: " + names(local),
                pumpUntil(() -> names(local).contains("down.bin"), 20000));
        assertArrayEquals(download, Files.readAllBytes(new File(device, "down.bin").toPath()));
    }

    /**
     * Renames alpha.txt through the rename dialog, then deletes it. After each step it checks both
     * the pane's listing and the temp root, and beta-dir must stay listed after the delete.
     */
    @Test
    public void renameAndDeleteShowInTheListing() throws Exception {
        SftpFileSystemFragment remote = openSftpSection(0);
        pickHost(remote, saveHost());
        acceptHostKey();
        assertTrue(pumpUntil(() -> names(remote).contains("alpha.txt"), 20000));

        runOnSelected(remote, "alpha.txt", R.id.rename);
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.editTextDialog)).setText("gamma.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("the new name is listed: " + names(remote),
                pumpUntil(() -> names(remote).contains("gamma.txt") && !names(remote).contains("alpha.txt"), 20000));
        assertTrue(Files.exists(root.resolve("gamma.txt")));

        runOnSelected(remote, "gamma.txt", R.id.delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("the deleted file is gone from the listing: " + names(remote),
                pumpUntil(() -> !names(remote).contains("gamma.txt") && names(remote).contains("beta-dir"), 20000));
        assertFalse(Files.exists(root.resolve("gamma.txt")));
    }

    /**
     * Starts an S3 server holding bucket photos with one top-level object and one under a docs/
     * prefix, and points the app at it through aws.s3.endpoint. The test then picks the bucket
     * with an access key and downloads notes.bin into the device pane.
     */
    @Test
    public void s3BucketObjectsAreListedAndOneDownloaded() throws Exception {
        byte[] object = randomBytes(3);
        // Made with the access key the picker types in below.
        S3Server s3 = new S3Server("AKIDTEST");
        s3.addBucket("photos", "eu-west-1");
        s3.putObject("photos", "notes.bin", object);
        // The docs/ prefix is expected to show in the listing as an entry named docs.
        s3.putObject("photos", "docs/readme.md", "read me".getBytes(StandardCharsets.UTF_8));
        System.setProperty("aws.s3.endpoint", s3.getUrl());
        try {
            File device = new File(new LocalSftpChannel().getHomePath());
            device.mkdirs();
            Files.deleteIfExists(new File(device, "notes.bin").toPath());
            SftpFileSystemFragment remote = openSftpSection(0);
            SftpFileSystemFragment local = pane(1);

            // The host picker's S3 tab: the access key is entered, the buckets are listed and one is picked
            remote.getView().findViewById(R.id.host_picker_root).performClick();
            ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
            ActivityController<SftpHostPickerActivity> picker =
                    Robolectric.buildActivity(SftpHostPickerActivity.class, request.intent).setup();
            // The result is not asserted; if the button never appears, the lookups below throw.
            pumpUntil(() -> picker.get().findViewById(R.id.view_buckets_button) != null, 2000);
            ((EditText) picker.get().findViewById(R.id.editForAccessKey)).setText("AKIDTEST");
            ((EditText) picker.get().findViewById(R.id.editForSecretKey)).setText("secret");
            picker.get().findViewById(R.id.view_buckets_button).performClick();
            // bucketRow gives a row only once the list holds exactly the header and this one
            // bucket.
            assertTrue("the bucket is listed", pumpUntil(() -> bucketRow(picker.get()) != null, 20000));
            bucketRow(picker.get()).itemView.findViewById(R.id.clickable_layout).performClick();
            assertTrue(picker.get().isFinishing());
            // Hands the picker's result back to the launcher, as the system would when the picker
            // finishes.
            shadowOf(launcher).receiveResult(request.intent, shadowOf(picker.get()).getResultCode(),
                    shadowOf(picker.get()).getResultIntent());

            assertTrue("the bucket's objects are listed: " + names(remote),
                    pumpUntil(() -> names(remote).contains("notes.bin") && names(remote).contains("docs"), 20000));
            runOnSelected(remote, "notes.bin", R.id.send);
            assertTrue("the download shows in the device's listing: " + names(local),
                    pumpUntil(() -> names(local).contains("notes.bin"), 20000));
            assertArrayEquals(object, Files.readAllBytes(new File(device, "notes.bin").toPath()));
        } finally {
            // Cleared even on failure so later tests use the default endpoint.
            System.clearProperty("aws.s3.endpoint");
            s3.stop();
        }
    }

    // The app's own steps

    /** The row of the picker's bucket list that shows a bucket (the first row is its region's header). */
    private static RecyclerView.ViewHolder bucketRow(SftpHostPickerActivity picker) {
        Fragment buckets = picker.getSupportFragmentManager().findFragmentById(R.id.container);
        // null while another fragment holds the container or its view is not yet made, which keeps
        // pumpUntil polling.
        if (!(buckets instanceof AwsBucketsFragment) || buckets.getView() == null) {
            return null;
        }
        RecyclerView list = buckets.getView().findViewById(R.id.recycler_view);
        // Exactly two items means the region header at 0 and the one bucket at 1; any other count,
        // such as 1 while only the header is shown, gives null.
        return list.getAdapter().getItemCount() == 2 ? list.findViewHolderForAdapterPosition(1) : null;
    }

    /**
     * Writes .profile into the device folder, opens the device pane and waits for it to be listed.
     * It then toggles the hidden-files box in the SFTP preferences dialog, confirms, and expects
     * .profile gone.
     */
    @Test
    public void hiddenFilesTurnedOffInThePreferencesLeaveTheListing() throws Exception {
        File device = new File(new LocalSftpChannel().getHomePath());
        device.mkdirs();
        Files.write(new File(device, ".profile").toPath(), new byte[1]);
        SftpFileSystemFragment local = openSftpSection(1);
        assertTrue(pumpUntil(() -> names(local).contains(".profile"), 20000));

        Menu menu = ((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu();
        assertEquals(app.getString(R.string.preferences), menu.findItem(R.id.sftp_preferences).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.sftp_preferences, 0));
        dialog().findViewById(R.id.checkBox_hide_files).performClick(); // on at first: hidden files are shown
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The .. entry must still be listed, so an empty listing cannot pass the check.
        assertTrue("the dot-file is no longer listed: " + names(local),
                pumpUntil(() -> !names(local).contains(".profile") && names(local).contains(".."), 20000));
    }

    /** Long-presses the file's row, which starts the selection, and picks the action in the selection bar. */
    private void runOnSelected(SftpFileSystemFragment pane, String name, int action) throws Exception {
        // The index in adapter order, which is the order names returns; it is -1 if the name is
        // not listed.
        int position = names(pane).indexOf(name);
        RecyclerView list = pane.getView().findViewById(R.id.sftp_recyclerView);
        // RecyclerView makes a row's view holder only after layout, so this waits for it; the
        // result is asserted next.
        pumpUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertTrue("row of " + name + " shown", row != null);
        assertTrue(row.itemView.findViewById(R.id.clickable_layout).performLongClick());
        // The selection bar is read from the fragment's private actionMode field by reflection.
        Field field = SftpFileSystemFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(pane);
        assertTrue(mode.getMenu().performIdentifierAction(action, 0));
        // Polls a condition that never holds, so it just runs the looper and started components
        // for 100 ms.
        pumpUntil(() -> false, 100);
    }

    private SftpFileSystemFragment pane(int position) {
        Fragment shown = launcher.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The tag has the form FragmentPagerAdapter gives its pages, "android:switcher:" + pager
        // id + ":" + position, so position 0 is the first pane and 1 the second.
        return (SftpFileSystemFragment) shown.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private static byte[] randomBytes(long seed) {
        // 300 * 1024 = 307200 bytes from a seeded Random, so a given seed always yields the same
        // content.
        byte[] bytes = new byte[300 * 1024];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private SftpFileSystemFragment openSftpSection(int position) throws Exception {
        NavigationView navigation = launcher.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_sftp, 0);
        // Runs for 300 ms while the section is shown; the assert's message then tells what
        // content_frame holds if it is not an SftpFragment.
        pumpUntil(() -> false, 300);
        Fragment shown = launcher.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(shown), shown instanceof SftpFragment);
        return pane(position);
    }

    private long saveHost() {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // The identity carries USER and PASSWORD, and the port is the test server's.
        SshProperties ssh = new SshProperties(server.getPort(), null, null, null,
                new Identity(USER, PASSWORD, null, false), false, null);
        // Stored through the sync helper, which returns the id that pickHost later loads the host
        // by.
        return registry.getSyncHelper(registry.getSyncServiceHelper())
                .addHost(new Host("127.0.0.1", "Files", ssh, null, null, null, null));
    }

    /** Taps the pane's host title, picks the host in the picker screen and returns to the pane. */
    private void pickHost(SftpFileSystemFragment pane, long hostId) {
        pane.getView().findViewById(R.id.host_picker_root).performClick();
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertTrue(request.intent.getComponent().getClassName().equals(SftpHostPickerActivity.class.getName()));
        ActivityController<SftpHostPickerActivity> picker =
                Robolectric.buildActivity(SftpHostPickerActivity.class, request.intent).setup();
        // Calls onHostSelected directly with the model loaded from the database by id, instead of
        // tapping a row.
        picker.get().onHostSelected(AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(hostId));
        assertTrue(picker.get().isFinishing());
        shadowOf(launcher).receiveResult(request.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
    }

    private void acceptHostKey() throws Exception {
        // On first connect the host key is unknown, and the dialog's state text shows the
        // requesting-fingerprint string.
        assertTrue("the unknown host key is shown", pumpUntil(() -> isState(R.string.requesting_fingerprint), 20000));
        // The button is found by the id that "custom_positive_button".hashCode() yields, not by an
        // R.id.
        dialog().findViewById("custom_positive_button".hashCode()).performClick();
    }

    // The system's part: run the main looper, start the activities and services the app asks for

    private boolean pumpUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // Wall-clock deadline: returns true as soon as done holds and false once time runs out,
        // leaving the caller to assert.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 20 ms and runs whatever falls due.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Started components are run before the check, so a transfer or host-key dialog asked
            // for in this pass is in place.
            startRequestedActivities();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void startRequestedActivities() {
        Intent intent;
        // Service intents are drained first; only TransferService intents are run, and any others
        // are popped and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(TransferService.class.getName())) {
                if (transferService == null) {
                    transferService = Robolectric.buildService(TransferService.class, intent).create();
                }
                // Each intent is delivered to the same service instance as a new start command,
                // with flags 0 and start id 1.
                transferService.withIntent(intent).startCommand(0, 1);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent without a component gets an empty name and is skipped.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(SshUserInfoActivity.class.getName())) {
                // A new dialog activity is built when none exists or the last one is finishing;
                // otherwise the open one gets the intent through newIntent.
                if (dialogActivity == null || dialogActivity.get().isFinishing()) {
                    dialogActivity = Robolectric.buildActivity(SshUserInfoActivity.class, intent).setup();
                } else {
                    dialogActivity.newIntent(intent);
                }
            }
        }
    }

    // Reading the screens

    private static List<String> names(SftpFileSystemFragment pane) {
        // Reads from the adapter rather than the laid-out rows, so items scrolled off screen count
        // too.
        RecyclerView list = pane.getView().findViewById(R.id.sftp_recyclerView);
        SftpListAdapter adapter = (SftpListAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    private AlertDialog dialog() {
        // The latest dialog Robolectric recorded, whether or not it is still showing, or null if
        // none was shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private boolean isState(int text) {
        // False while no dialog is showing, so pumpUntil keeps waiting.
        AlertDialog dialog = dialog();
        return dialog != null && dialog.isShowing()
                && app.getString(text).equals(((TextView) dialog.findViewById(R.id.state)).getText().toString());
    }
}
