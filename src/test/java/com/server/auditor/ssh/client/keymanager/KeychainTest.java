/*
 * Robolectric tests that drive the drawer activity's keychain and known-hosts screens the way a
 * user would, then check both the visible list rows and what the adapters from AdapterRegistry
 * hold. Before each test, startApp mounts shadow external storage, grants the storage permissions
 * and launches the app. It keeps the controller and the activity in two fields that every helper
 * shares. The helpers open a drawer section, press floating-menu buttons, build the activity the
 * drawer asked to start, and read rows from the shown fragment's RecyclerView after forcing a
 * layout pass. Several tests shell out to ssh-keygen through run, so that tool must be on the
 * path, and JSch generates the PEM fixtures.
 */
package com.server.auditor.ssh.client.keymanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.identity.IdentitiesFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentityEditorFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentitySelectionFragment;
import com.server.auditor.ssh.client.fragments.identity.SelectKeyFragment;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostInfoFragment;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostsFragment;
import com.server.auditor.ssh.client.utils.KnownHostsFileSync;
import com.valmenex.terminal.transport.ssh.keygen.KeyType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Keychain (identities and keys) and known hosts, from the app's drawer. */
@RunWith(RobolectricTestRunner.class)
public class KeychainTest {

    /**
     * A fresh directory for each test, holding exported keys and downloaded key files; JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Kept so resumeDrawer can pause and resume the launched activity after another activity has
     * finished over it.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The same activity as the controller's, cast once; helpers find views, menus, fragments and
     * started intents through it.
     */
    private AppCompatActivity drawer;

    @Before
    public void startApp() throws Exception {
        // Reported as mounted so that tests placing key files in the external storage directory
        // find it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front, so the import and export flows don't depend on answering a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The cast to AppCompatActivity is needed because the helpers use
        // getSupportFragmentManager and getDelegate.
        controller = AppStartTest.launch();
        drawer = (AppCompatActivity) controller.get();
    }

    @Test
    public void generatedKeyOfEachTypeIsListedAndExportsAnOpenSshPublicKey() throws Exception {
        openSection(R.id.nav_identities);
        // Indexed by KeyType ordinal: the key-type name the list footer shows after "Key, ".
        // KeyType must declare exactly these four types in this order, or the lookups below either
        // index past the end or compare against the wrong name.
        String[] jschTypes = {"ssh-rsa", "ssh-dss", "ecdsa-sha2-nistp256", "ssh-ed25519"};
        // Same order: the suffix that ssh-keygen -l prints at the end of its line for each
        // exported public key, for example "(DSA)" for ordinal 1.
        String[] keygenTypes = {"(RSA)", "(DSA)", "(ECDSA)", "(ED25519)"};
        File exportDir = temp.newFolder("exported");
        for (KeyType type : KeyType.values()) {
            // One label per type, for example a value named RSA gives "gen-rsa". This lets
            // row(label) find exactly this key, and the export must then write gen-rsa.pub.
            String label = "gen-" + type.name().toLowerCase();
            clickFab("Generate key");
            // The floating button only records an intent for the generator; startNext checks that
            // intent and builds the activity from it.
            SshKeyGenActivity generator = startNext(SshKeyGenActivity.class);
            ((EditText) find(generator, EditText.class, 0)).setText(label);
            Spinner typeSpinner = (Spinner) find(generator, Spinner.class, 0);
            typeSpinner.setSelection(type.ordinal());
            // The listener is also called directly, with the ordinal as both position and id, so
            // the chosen type reaches the generator at once instead of depending on when the
            // spinner notifies it.
            typeSpinner.getOnItemSelectedListener().onItemSelected(typeSpinner, null, type.ordinal(), type.ordinal());
            buttonWithText(generator, "Generate").performClick();
            // Polls until the generator finishes itself; an error toast or the 60-second deadline
            // fails the test instead.
            waitUntilFinishing(generator);

            // The generator covered the drawer, so the drawer is paused and resumed, letting
            // anything it refreshes on resume pick up the new key.
            resumeDrawer();
            View row = row(label);
            assertNotNull(label + " is listed", row);
            assertEquals("Key, " + jschTypes[type.ordinal()], footer(row));

            // A long click starts selection mode, and the mode's menu carries the export action.
            row.findViewById(R.id.clickable_layout).performLongClick();
            actionMode().getMenu().performIdentifierAction(R.id.export_to_file, 0);
            // The latest dialog at this point is the export dialog that the menu action opened.
            AlertDialog export = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) export.findViewById(R.id.key_directory)).setText(exportDir.getPath());
            export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();

            // The export is expected to name the public key file after the label, with a .pub
            // suffix.
            File publicKey = new File(exportDir, label + ".pub");
            // run fails the test if ssh-keygen exits with a non-zero status, so an unreadable or
            // missing file fails here before the type suffix is checked.
            String listing = run("ssh-keygen", "-l", "-f", publicKey.getPath());
            assertTrue(listing, listing.trim().endsWith(keygenTypes[type.ordinal()]));
        }
    }

    @Test
    public void importedPemKeyShowsItsTypeAndFingerprint() throws Exception {
        // The key goes in external storage, where the chooser lists files. Its parent is created
        // because the shadow storage directory may not exist yet.
        File key = new File(Environment.getExternalStorageDirectory(), "id_rsa");
        key.getParentFile().mkdirs();
        // -m PEM writes the traditional PEM format, -N "" leaves the key unencrypted and -C ""
        // empties the comment.
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-C", "", "-f", key.getPath());
        // ssh-keygen -l prints the bit size, fingerprint, comment and type separated by spaces,
        // for example "2048 <fingerprint> ...", so element 1 of the split is the fingerprint.
        String fingerprint = run("ssh-keygen", "-l", "-f", key.getPath() + ".pub").split(" ")[1];
        // The public half is deleted, so the editor must derive the public key, fingerprint and
        // size from the private file alone.
        assertTrue(new File(key.getPath() + ".pub").delete());

        openSection(R.id.nav_identities);
        SshKeyManagerChangeActivity editor = importThroughFileChooser(key);
        // The editor shows the same fingerprint ssh-keygen computed, and the 2048-bit size passed
        // to -b.
        assertEquals(fingerprint, text(editor, R.id.fingerprint_text));
        assertEquals("2048", text(editor, R.id.key_size_text));
        assertTrue(text(editor, R.id.editForPublicKey).startsWith("ssh-rsa AAAA"));
        shadowOf(editor).clickMenuItem(R.id.save_key);
        assertTrue(editor.isFinishing());

        resumeDrawer();
        // An imported key's row title is the file's full path, and row compares titles exactly.
        assertEquals("Key, ssh-rsa", footer(row(key.getPath())));
    }

    @Test
    public void keyFileOpenedWithTheAppIsImported() throws Exception {
        File key = new File(temp.newFolder("downloads"), "id_ed25519");
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "", "-f", key.getPath());
        // A generic binary MIME type on a file URI, as a file manager would send for a file it
        // cannot classify.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(key), "application/octet-stream");
        ResolveInfo handler = drawer.getPackageManager().resolveActivity(open, 0);
        // Checks that the manifest routes this intent to the key editor, then starts that editor
        // directly with the same intent.
        assertEquals(SshKeyManagerChangeActivity.class.getName(), handler.activityInfo.name);
        // setup runs the lifecycle through resume, so the editor has read the key from the intent
        // data before saving.
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class, open).setup().get();
        shadowOf(editor).clickMenuItem(R.id.save_key);
        assertTrue(editor.isFinishing());

        // The section is opened only after the save, so its list is built fresh and no
        // resumeDrawer is needed.
        openSection(R.id.nav_identities);
        assertEquals("Key, ssh-ed25519", footer(row(key.getPath())));
    }

    @Test
    public void keysFoundOnTheSdCardAreListedAtOnce() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // Two unencrypted keys sit in the storage root for the scan to find.
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "", "-f", new File(dir, "first").getPath());
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "", "-f", new File(dir, "second").getPath());
        openSection(R.id.nav_identities);

        clickFab("Import key");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Selects the second choice of the import dialog, whereas chooseFile confirms the dialog
        // without selecting anything.
        choice.getListView().performItemClick(null, 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The scan completes asynchronously; the loop waits up to 30 seconds for a new dialog to
        // replace the choice dialog as the latest one.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (ShadowAlertDialog.getLatestAlertDialog() == choice) {
            assertTrue("no key picker", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Every listed entry is clicked once, so both scanned files are picked before confirming.
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            picker.getListView().performItemClick(null, i, i);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNotNull(row(new File(dir, "first").getPath()));
        assertNotNull(row(new File(dir, "second").getPath()));
    }

    @Test
    public void pastedKeyIsRefusedWithAWrongPassphraseAndAFileThatIsNoKeyIsRefused() throws Exception {
        // A 2048-bit RSA key encrypted with the passphrase "right".
        String encryptedKey = pem(KeyPair.RSA, 2048, "right");
        openSection(R.id.nav_identities);

        clickFab("Paste key");
        SshKeyManagerChangeActivity editor = startNext(SshKeyManagerChangeActivity.class);
        ((EditText) editor.findViewById(R.id.editForTitleOfPublicKey)).setText("pasted");
        ((EditText) editor.findViewById(R.id.editForPrivateKey)).setText(encryptedKey);
        ((EditText) editor.findViewById(R.id.editForPassPhrase)).setText("wrong");
        shadowOf(editor).clickMenuItem(R.id.save_key);
        // A wrong passphrase must keep the editor open, put the error on the private-key field and
        // store nothing under the label.
        assertFalse(editor.isFinishing());
        assertEquals("Invalid key or passphrase",
                String.valueOf(((MaterialEditText) editor.findViewById(R.id.editForPrivateKey)).getError()));
        assertNull(AdapterRegistry.getInstance().getSshKeyDbAdapter().getStorageKeysByLabel("pasted"));

        ((EditText) editor.findViewById(R.id.editForPassPhrase)).setText("right");
        // The same editor is saved again with only the passphrase corrected.
        shadowOf(editor).clickMenuItem(R.id.save_key);
        assertTrue(editor.isFinishing());
        // The passphrase is stored with the key.
        assertEquals("right", AdapterRegistry.getInstance().getSshKeyDbAdapter()
                .getStorageKeysByLabel("pasted").getPassphrase());

        File notAKey = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        notAKey.getParentFile().mkdirs();
        // Twenty copies of a plain-text line make a file that is not empty yet holds no key.
        Files.write(notAKey.toPath(), repeat("these are no key lines\n", 20).getBytes(StandardCharsets.UTF_8));
        SshKeyChooserActivity chooser = chooseFile(notAKey);
        // A file that holds no key keeps the chooser open, and the app reports the failure only
        // through a toast.
        assertFalse(chooser.isFinishing());
        assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyIsEditedWithItsPassphraseAndDeleted() throws Exception {
        // An ECDSA key encrypted with "old", stored with label "work" and the matching passphrase
        // "old".
        SshKeyDBModel stored = new SshKeyDBModel("work", "old", pem(KeyPair.ECDSA, 256, "old"), "");
        // Posted before the section opens, so the list shows it on first load.
        AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(stored);
        openSection(R.id.nav_identities);

        // A plain click, unlike a long click, opens the editor.
        row("work").findViewById(R.id.clickable_layout).performClick();
        SshKeyManagerChangeActivity editor = startNext(SshKeyManagerChangeActivity.class);
        assertEquals("old", text(editor, R.id.editForPassPhrase));
        // A new ECDSA key encrypted with "new" replaces both the key text and the passphrase.
        String reencrypted = pem(KeyPair.ECDSA, 256, "new");
        ((EditText) editor.findViewById(R.id.editForTitleOfPublicKey)).setText("work laptop");
        ((EditText) editor.findViewById(R.id.editForPrivateKey)).setText(reencrypted);
        ((EditText) editor.findViewById(R.id.editForPassPhrase)).setText("new");
        shadowOf(editor).clickMenuItem(R.id.save_key);
        assertTrue(editor.isFinishing());

        resumeDrawer();
        // The old title must be gone, so the edit changed the record instead of adding a second
        // one.
        assertNull(row("work"));
        View row = row("work laptop");
        assertEquals("Key, ecdsa-sha2-nistp256", footer(row));
        // Looked up by the original local id, which shows that the existing record was updated.
        SshKeyDBModel edited = AdapterRegistry.getInstance().getSshKeyDbAdapter().getItemByLocalId(stored.getIdInDatabase());
        assertEquals("new", edited.getPassphrase());
        // Both sides are trimmed, so differences in trailing whitespace between stored and
        // generated PEM text don't fail the test.
        assertEquals(reencrypted.trim(), edited.getPrivateKey().trim());

        row.findViewById(R.id.clickable_layout).performLongClick();
        actionMode().getMenu().performIdentifierAction(R.id.delete, 0);
        idle();
        assertNull(row("work laptop"));
        // Deleting the only key must leave the adapter's key list empty, not just the screen.
        assertTrue(AdapterRegistry.getInstance().getSshKeyDbAdapter().getStorageKeysItemListView().isEmpty());
    }

    @Test
    public void identitiesAreSearchedEditedAndDeleted() throws Exception {
        // Each identity is given as title, username and password; the search below matches "db"
        // only through its username "postgres".
        AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(visibleIdentity("web", "www", "pw"));
        AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(visibleIdentity("db", "postgres", "pw"));
        openSection(R.id.nav_identities);
        assertNotNull(row("web"));
        assertNotNull(row("db"));

        MenuItem search = ((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("postgres", false);
        idle();
        assertNull(row("web"));
        assertNotNull(row("db"));
        DrawerLayout drawerLayout = drawer.findViewById(R.id.drawer_layout);
        // While the search is expanded, the navigation drawer is locked closed; collapsing the
        // search unlocks it again.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(GravityCompat.START));
        search.collapseActionView();
        idle();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout.getDrawerLockMode(GravityCompat.START));

        row("web").findViewById(R.id.clickable_layout).performClick();
        idle();
        // The identity editor replaces the list in the content frame.
        IdentityEditorFragment editor = (IdentityEditorFragment) shown();
        EditText username = editor.getView().findViewById(R.id.username_edit_text);
        assertEquals("www", username.getText().toString());
        username.setText("nginx");
        // Save is an item on the drawer activity's menu, not a view inside the fragment.
        shadowOf(drawer).clickMenuItem(R.id.save);
        idle();
        assertTrue(shown() instanceof IdentitiesFragment);
        // The footer pairs the username with the kind of credential, here a password.
        assertEquals("nginx, password", footer(row("web")));

        row("db").findViewById(R.id.clickable_layout).performLongClick();
        actionMode().getMenu().performIdentifierAction(R.id.delete, 0);
        idle();
        assertNull(row("db"));
        // Only "web" remains in the adapter after the delete.
        assertEquals(1, AdapterRegistry.getInstance().getIdentityDbAdapter().getItemsForBaseAdapter().size());
    }

    @Test
    public void identityMadeWithAKeyIsOfferedInTheHostEditor() throws Exception {
        // An unencrypted RSA key, because pem writes the key without encryption when the
        // passphrase is null.
        AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(
                new SshKeyDBModel("deploy key", "", pem(KeyPair.RSA, 2048, null), ""));
        openSection(R.id.nav_identities);

        clickFab("New identity");
        IdentityEditorFragment editor = (IdentityEditorFragment) shown();
        ((EditText) editor.getView().findViewById(R.id.title_edit_text)).setText("deploy");
        ((EditText) editor.getView().findViewById(R.id.username_edit_text)).setText("deployer");
        // Attaching a key replaces the editor with the key selection list in the content frame.
        editor.getView().findViewById(R.id.attach_key_button).performClick();
        idle();
        assertTrue(shown() instanceof SelectKeyFragment);
        row("deploy key").findViewById(R.id.clickable_layout).performClick();
        idle();
        // Back in the identity editor, the chosen key is shown by its label.
        assertEquals("deploy key", text(shown().getView(), R.id.key_text_view));
        shadowOf(drawer).clickMenuItem(R.id.save);
        idle();
        // The footer shows "key" instead of "password" for an identity that authenticates with a
        // key.
        assertEquals("deployer, key", footer(row("deploy")));

        openSection(R.id.nav_hosts);
        // The host button is found by the label from the app's string resource rather than by
        // literal text.
        clickFab(drawer.getString(R.string.new_host_menu_item));
        View sshIdentity = shown().getView().findViewById(R.id.ssh_identity_editor_layout);
        sshIdentity.findViewById(R.id.attach_identity_button).performClick();
        idle();
        assertTrue(shown() instanceof IdentitySelectionFragment);
        row("deploy").findViewById(R.id.clickable_layout).performClick();
        idle();
        // Fetched again from the fragment shown after the selection, since the earlier view
        // reference may belong to a replaced view.
        sshIdentity = shown().getView().findViewById(R.id.ssh_identity_editor_layout);
        assertEquals("deploy", text(sshIdentity, R.id.identity_text_view));
    }

    @Test
    public void acceptedHostKeyIsListedShownAndDeleted() throws Exception {
        // JSch stores a host key the user accepts in the app's known-hosts file (StrictHostKeyChecking=ask)
        File knownHosts = AdapterRegistry.getInstance().getKnownHostsFile();
        // A separate JSch instance is pointed at the app's known-hosts file, so the key it adds
        // ends up in that file.
        JSch jsch = new JSch();
        jsch.setKnownHosts(knownHosts.getAbsolutePath());
        byte[] hostKey = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048).getPublicKeyBlob();
        jsch.getHostKeyRepository().add(new HostKey("[127.0.0.1]:2222", hostKey), null);
        // what the file observer does when JSch has written the file
        KnownHostsFileSync.importFromFile();

        // The list fragment is kept so the back step can be checked by identity, not just by type.
        KnownHostsFragment knownHostsList = (KnownHostsFragment) openSection(R.id.nav_known_hosts);
        row("127.0.0.1:2222").findViewById(R.id.clickable_layout).performClick();
        idle();
        assertTrue(shown() instanceof KnownHostInfoFragment);
        assertTrue(text(shown().getView(), R.id.editForKnownHostKey).startsWith("ssh-rsa AAAA"));
        // Back must pop the detail screen and return the same list fragment instance.
        drawer.onBackPressed();
        idle();
        assertTrue(shown() == knownHostsList);

        row("127.0.0.1:2222").findViewById(R.id.clickable_layout).performLongClick();
        actionMode().getMenu().performIdentifierAction(R.id.delete, 0);
        idle();
        assertNull(row("127.0.0.1:2222"));
        assertTrue(AdapterRegistry.getInstance().getKnownHostsDbAdapter().getKnownHostsItems().isEmpty());
        // A fresh JSch rereads the file, showing the delete reached the known-hosts file and not
        // only the database.
        JSch reader = new JSch();
        reader.setKnownHosts(knownHosts.getAbsolutePath());
        assertEquals(HostKeyRepository.NOT_INCLUDED, reader.getHostKeyRepository().check("[127.0.0.1]:2222", hostKey));
    }

    // --- driving the screens

    /** Runs what the main thread has queued, frames included. */
    private static void idle() {
        // Advances the main looper's clock by 100 ms, so delayed posts due within that window run
        // too.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Selects the drawer item through the navigation menu, lets the fragment transaction run, and
     * returns whatever now fills the content frame.
     */
    private Fragment openSection(int itemId) {
        ((NavigationView) drawer.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        return shown();
    }

    private Fragment shown() {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Mimics coming back from another activity, so anything the drawer refreshes on resume sees
     * data that activity saved.
     */
    private void resumeDrawer() {
        controller.pause().resume();
        idle();
    }

    /**
     * Matches the floating menu's buttons by label text, not id. Only the first match is clicked,
     * and the test fails if none matches.
     */
    private void clickFab(String label) {
        FloatingActionMenu menu = drawer.findViewById(R.id.floating_action_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && label.equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
                idle();
                return;
            }
        }
        fail("no button " + label);
    }

    /**
     * Consumes the next intent the drawer started, checks its target class, and builds that
     * activity through setup so it is created, started and resumed.
     */
    private <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The drawer started the chooser for a result. The chooser's result code and intent are handed
     * back to the drawer as the system would, and the drawer then starts the key editor.
     */
    private SshKeyManagerChangeActivity importThroughFileChooser(File file) {
        SshKeyChooserActivity chooser = chooseFile(file);
        assertTrue(chooser.isFinishing());
        // Peeked rather than consumed, because receiveResult needs the original request intent to
        // route the result.
        ShadowActivity.IntentForResult request = shadowOf(drawer).peekNextStartedActivityForResult();
        shadowOf(drawer).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        // Drops the chooser's request from the started queue, so startNext reads the editor intent
        // that handling the result produced.
        shadowOf(drawer).getNextStartedActivityForResult();
        return startNext(SshKeyManagerChangeActivity.class);
    }

    /**
     * Confirms the import dialog with its default choice and builds the chooser from the drawer's
     * request. It then clicks the entry whose item equals the file's name, so the file's name, not
     * its path, must match an entry.
     */
    private SshKeyChooserActivity chooseFile(File file) {
        clickFab("Import key");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(drawer).peekNextStartedActivityForResult();
        assertEquals(SshKeyChooserActivity.class.getName(), request.intent.getComponent().getClassName());
        SshKeyChooserActivity chooser = Robolectric.buildActivity(SshKeyChooserActivity.class, request.intent).setup().get();
        ListView list = (ListView) find(chooser, ListView.class, 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.getName().equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return chooser;
            }
        }
        fail("no entry " + file.getName());
        // Never reached after fail; present only so the method compiles with a return value.
        return null;
    }

    /** The contextual action mode that a long click started (AppCompat keeps it in its delegate). */
    private ActionMode actionMode() throws Exception {
        // Walks up the delegate's class hierarchy, because mActionMode may be declared in a
        // superclass of the concrete delegate class. The first class declaring it wins, and a null
        // value fails the test.
        Object delegate = drawer.getDelegate();
        for (Class<?> c = delegate.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("mActionMode");
                field.setAccessible(true);
                ActionMode mode = (ActionMode) field.get(delegate);
                assertNotNull("selection mode started", mode);
                return mode;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new AssertionError("no action mode field");
    }

    /** The list row whose title is the given text, or null. */
    private View row(String title) {
        // The list is measured and laid out at 1080 by 4000 pixels so the RecyclerView creates and
        // binds its child views; without a layout pass there are no children to search. Only rows
        // that fit in that height can be found, and titles must match exactly.
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header_text);
            if (header != null && title.equals(header.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String footer(View row) {
        return text(row, R.id.footer_text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the window's view tree depth-first; index 0 is the first view of that type in tree
     * order. If fewer views exist, get throws.
     */
    private static View find(Activity activity, Class<? extends View> type, int index) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found.get(index);
    }

    /**
     * Returns the first button in tree order whose text equals the given text exactly.
     */
    private static Button buttonWithText(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), Button.class, found);
        for (View view : found) {
            if (text.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Pre-order traversal: a view is added before its children, and subclasses of the type count
     * as matches.
     */
    private static void collect(View view, Class<? extends View> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Gives the activity up to 60 seconds to call finish, idling the main looper every 20 ms so
     * its posted work runs.
     */
    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (!activity.isFinishing()) {
            assertTrue("key generation took too long", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
            // Checked after every idle, so a failure toast ends the wait at once instead of at the
            // deadline.
            assertFalse("key generation failed", "The key could not be generated".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    // --- fixtures

    private static IdentityDBModel visibleIdentity(String title, String username, String password) {
        // The constructor takes username, password and title in that order; the identity is then
        // marked visible for the identities list.
        IdentityDBModel identity = new IdentityDBModel(username, password, title, false);
        identity.setVisible(true);
        return identity;
    }

    /**
     * Generates a JSch key pair of the given type and bit size. A null passphrase writes the
     * private key unencrypted; otherwise it is encrypted with the passphrase's UTF-8 bytes.
     */
    private static String pem(int type, int size, String passphrase) throws Exception {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), type, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (passphrase == null) {
            pair.writePrivateKey(out);
        } else {
            pair.writePrivateKey(out, passphrase.getBytes(StandardCharsets.UTF_8));
        }
        return out.toString("UTF-8");
    }

    private static String repeat(String s, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) {
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * Runs a command with stderr merged into stdout and reads all output to end of stream. If the
     * exit code is not zero, it fails the test with the command and its output. Reading before
     * waitFor keeps the process from blocking on a full output pipe.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = process.getInputStream().read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        assertEquals(Arrays.toString(command) + ": " + out, 0, process.waitFor());
        return out.toString("UTF-8");
    }
}
