/*
 * Checks how the app stores hosts, groups, identities, tags and port forwarding rules in a real
 * SQLite database under Robolectric. Each test starts the app through AppStartTest.launch, so the
 * database, adapters and savers are the ones the screens use. It writes through savers and
 * adapters and reads back through the adapters. The tests cover a host with its group, SSH config,
 * identity and tags; how a stored password looks on disk; the cascade when a group is deleted; and
 * a schema upgrade that rewrites remote rules.
 */
package com.server.auditor.ssh.client.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.connection.ConnectionTagsFormatter;
import com.server.auditor.ssh.client.utils.connection.GroupSaver;
import com.server.auditor.ssh.client.utils.connection.HostSaver;
import com.server.auditor.ssh.client.utils.connection.HostTagsAssigner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Hosts, groups, identities and tags stored through the app's savers and adapters, read back as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Set anew before each test; the activity is the context for the savers, the formatter and the
     * database file path.
     */
    private Activity activity;
    private AdapterRegistry registry;

    @Before
    public void startApp() throws Exception {
        // The registry lives for the process; each test is a new process with a new application
        Field instance = AdapterRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the field null, getInstance builds a registry for this test's application instead
        // of returning the last test's.
        instance.set(null, null);
        activity = AppStartTest.launch().get();
        // Taken after the launch, so it belongs to the newly started application.
        registry = AdapterRegistry.getInstance();
    }

    private HostSaver hostSaver() {
        // The registry hands out the host saver, wired to its sync service helper as in the app.
        return registry.getSyncHelper(registry.getSyncServiceHelper());
    }

    /** Saves a host as the host editor does: savers for host and configs, then the tags. */
    private long saveHost(String address, SshProperties ssh, GroupDBModel group, List<TagDBModel> tags) {
        // The alias is "alias " plus the address, which the first test checks; the returned id is
        // the host's local row id.
        long id = hostSaver().addHost(new Host(address, "alias " + address, ssh, null, null, group, null));
        // Tags are attached only after the host exists, since they are assigned by its id.
        HostTagsAssigner.assignTags(id, tags);
        return id;
    }

    private long saveGroup(String title, Long parentId) {
        // A null parentId makes a top-level group; the returned value is the group's local id.
        return new GroupSaver(activity, null, registry.getSyncServiceHelper())
                .save(new GroupDBModel(title, parentId, null, null));
    }

    @Test
    public void hostWithSshConfigIdentityTagsAndGroupReadsBackEqual() {
        long groupId = saveGroup("Servers", null);
        SshProperties ssh = new SshProperties(2222, "Monokai", null, "UTF-8",
                new Identity("root", "s3cret", null, false), false, null);
        // The group is passed as the stored model read back by its local id, as the editor passes
        // a chosen group.
        long hostId = saveHost("db.example.org", ssh, registry.getGroupDbAdapter().getItemByLocalId(groupId),
                Arrays.asList(new TagDBModel("prod"), new TagDBModel("db")));

        // Returns the host with its group, SSH config and identity attached, which the asserts
        // below read.
        Host host = registry.getHostsDbAdapter().getApplicationModel(hostId);
        assertEquals("db.example.org", host.getHost());
        assertEquals("alias db.example.org", host.getAlias());
        assertEquals("Servers", host.getGroup().getTitle());
        SshProperties back = host.getSshProperties();
        assertEquals(Integer.valueOf(2222), back.getPort());
        assertEquals("Monokai", back.getColorScheme());
        assertEquals("UTF-8", back.getCharset());
        assertEquals("root", back.getUser());
        // The connection authenticates with what the identity gives
        assertEquals("s3cret", back.getIdentity().getPassword());
        assertEquals(Identity.Type.Password, back.getIdentity().getType());
        // Tags come back through the formatter the host list uses; containsAll leaves room for
        // other entries in the list.
        List<String> tags = new ConnectionTagsFormatter(activity).getTagList(host);
        assertTrue(tags.toString(), tags.containsAll(Arrays.asList("prod", "db")));
    }

    @Test
    public void storedPasswordIsNotInClearInTheDatabaseFileAndReadsBackInClear() throws Exception {
        // As the identity editor saves an identity
        IdentityDBModel identity = new IdentityDBModel("admin", "Pa55-clear-text", "Admin", true);
        // Stores the identity as the identity editor does and returns its local id.
        long id = registry.getIdentityApiAdapter().postItem(identity);

        // Read through the adapter, the password is the clear text again, whatever form the column
        // holds.
        assertEquals("Pa55-clear-text", registry.getIdentityDbAdapter().getItemByLocalId(id).getPassword());
        File file = activity.getDatabasePath(SADatabaseHelper.DATABASE_NAME);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Reads the raw column directly, bypassing the adapter; it must not contain the clear
        // text.
        try (Cursor cursor = db.rawQuery("SELECT password FROM identity WHERE _id=" + id, null)) {
            assertTrue(cursor.moveToFirst());
            assertFalse(cursor.getString(0).contains("Pa55-clear-text"));
        } finally {
            db.close();
        }
        // The database file and its write-ahead log are both scanned as bytes, since a row may
        // still sit in the -wal file before a checkpoint; a file that does not exist is skipped.
        for (File part : new File[]{file, new File(file.getPath() + "-wal")}) {
            if (part.exists()) {
                // ISO-8859-1 maps each byte to one char, so the bytes of the ASCII password would
                // show up as this substring.
                String bytes = new String(Files.readAllBytes(part.toPath()), StandardCharsets.ISO_8859_1);
                assertFalse(part.getName(), bytes.contains("Pa55-clear-text"));
            }
        }
    }

    @Test
    public void deletedGroupTakesItsHostsSubgroupsAndOwnIdentitiesWithIt() {
        // The setup is a group with a subgroup, a host with its own identity in the group, and a
        // host in the subgroup that uses a shared identity.
        long groupId = saveGroup("Office", null);
        long subGroupId = saveGroup("Printers", groupId);
        IdentityDBModel shared = new IdentityDBModel("ops", "pw", "Ops", true);
        // Posted through the identity adapter, this identity belongs to the identities list rather
        // than to a single host.
        long sharedId = registry.getIdentityApiAdapter().postItem(shared);

        long hostId = saveHost("10.0.0.2", new SshProperties(22, null, null, null,
                new Identity("own", "pw2", null, false), false, null),
                registry.getGroupDbAdapter().getItemByLocalId(groupId), Collections.<TagDBModel>emptyList());
        long nestedHostId = saveHost("10.0.0.3", new SshProperties(22, null, null, null,
                registry.getIdentityDbAdapter().getApplicationModel(sharedId), false, null),
                registry.getGroupDbAdapter().getItemByLocalId(subGroupId), Collections.<TagDBModel>emptyList());
        HostDBModel host = registry.getHostsDbAdapter().getItemByLocalId(hostId);
        // The host's own identity is reached through its SSH config row; it must exist for the
        // delete check below to mean anything.
        Long ownIdentityId = registry.getSshConfigDbAdapter().getItemByLocalId(host.getSshConfigId()).getIdentityId();
        assertNotNull(ownIdentityId);

        // -1 marks a callback not yet called; after the delete, the callback stores the parent it
        // was given.
        final Long[] completed = new Long[]{-1L};
        new GroupSaver(activity, parent -> completed[0] = parent, registry.getSyncServiceHelper())
                .confirmDelete(Collections.singletonList(registry.getGroupDbAdapter().getItemByLocalId(groupId)), null);
        // confirmDelete only shows a dialog; tapping its positive button and idling the looper
        // carries out the delete.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // null rather than -1 shows that the callback ran and got the deleted top-level group's
        // null parent.
        assertNull(completed[0]);
        assertNull(registry.getGroupDbAdapter().getItemByLocalId(groupId));
        assertNull(registry.getGroupDbAdapter().getItemByLocalId(subGroupId));
        assertNull(registry.getHostsDbAdapter().getItemByLocalId(hostId));
        assertNull(registry.getHostsDbAdapter().getItemByLocalId(nestedHostId));
        // The host's SSH config row and its own identity are removed along with the host.
        assertNull(registry.getSshConfigDbAdapter().getItemByLocalId(host.getSshConfigId()));
        assertNull(registry.getIdentityDbAdapter().getItemByLocalId(ownIdentityId));
        // An identity of the identities list outlives the hosts that use it
        assertEquals("ops", registry.getIdentityDbAdapter().getItemByLocalId(sharedId).getUsername());
    }

    @Test
    public void upgradeFromBeforePortMixPatchSwapsThePortsOfRemoteRulesOnly() {
        // Both rules are stored with local port 8080 and remote port 80, as the unchanged local
        // rule reads back below.
        RuleDBModel remote = new RuleDBModel(1, "Remote Rule", "", 8080, "localhost", 80, 0, -1, 1);
        RuleDBModel local = new RuleDBModel(1, "Local Rule", "", 8080, "localhost", 80, 0, -1, 1);
        long remoteId = registry.getPfRulesDbAdapter().add(remote);
        long localId = registry.getPfRulesDbAdapter().add(local);
        String path = activity.getDatabasePath(SADatabaseHelper.DATABASE_NAME).getPath();
        // Lowering the stored version makes the next open of the helper run its upgrade from 4
        // over the existing rows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(4); // the version before RemoteRulesPortMixPatch
        db.close();

        // getWritableDatabase opens the file and runs the upgrade; closing afterwards lets the
        // adapters read the upgraded file.
        SADatabaseHelper upgraded = new SADatabaseHelper(activity);
        upgraded.getWritableDatabase();
        upgraded.close();

        // The remote rule's ports come back swapped, so 8080 and 80 become 80 and 8080, while the
        // local rule keeps 8080 and 80.
        RuleDBModel remoteBack = registry.getPfRulesDbAdapter().getItemByLocalId(remoteId);
        assertEquals(80, remoteBack.getLocalPort());
        assertEquals(8080, remoteBack.getRemotePort());
        RuleDBModel localBack = registry.getPfRulesDbAdapter().getItemByLocalId(localId);
        assertEquals(8080, localBack.getLocalPort());
        assertEquals(80, localBack.getRemotePort());
    }
}
