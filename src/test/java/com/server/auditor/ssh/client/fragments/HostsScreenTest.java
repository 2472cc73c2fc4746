/*
 * Drives the hosts section of the launched app the way a user would: it clicks floating-menu
 * buttons, types into the editor's fields, runs toolbar and selection actions, and reads rows back
 * from the recycler view by their header text. Each interaction is followed by settle(), so
 * fragment transactions run, posted work executes and the list's rows exist as laid-out child
 * views before anything is read. Each test starts from cleared AdapterRegistry and SessionManager
 * singletons and a freshly created SessionStorageService, which is destroyed afterwards. Row
 * lookups fail with the titles actually shown, which keeps failures readable.
 */
package com.server.auditor.ssh.client.fragments;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.host.HostCreateFragment;
import com.server.auditor.ssh.client.fragments.hosts.HostsFragment;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionStorageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hosts section of the main screen, driven through its list, floating menu and editors. */
@RunWith(RobolectricTestRunner.class)
public class HostsScreenTest {

    /**
     * Launched anew for every test; every helper looks its views up through this activity.
     */
    private AppCompatActivity activity;

    /**
     * Created per test; its binder is what the app receives when it binds the session service.
     */
    private ServiceController<SessionStorageService> sessions;

    @Before
    public void startApp() throws Exception {
        // Each test is a new process with a new application: forget the singletons of the last one
        clearSingleton(AdapterRegistry.class);
        // As the system does when the app binds the session service (the list asks it for active sessions)
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, so its onBind below returns a working binder
        // rather than one from an uncreated service.
        sessions = Robolectric.buildService(SessionStorageService.class).create();
        // Registers the binder under the service's component name, so a bindService from the app
        // is answered with this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                sessions.get().onBind(new Intent(app, SessionStorageService.class)));
        // (after the binding is in place: a session closing in the last test may ask the old instance to bind)
        clearSingleton(SessionManager.class);
        // Launched only after the singletons are cleared and the binding is registered, so the app
        // builds its state against both.
        activity = (AppCompatActivity) AppStartTest.launch().get();
        // Without this settle the first fragment transaction may still be pending and shown()
        // would return null.
        settle();
        // Every test begins on the hosts list; the helpers below rely on its floating menu and
        // recycler view.
        assertTrue(shown() instanceof HostsFragment);
    }

    @After
    public void stopSessions() {
        // Each test builds its own service, so the one from this test is ended here.
        sessions.destroy();
    }

    @Test
    public void hostCreatedInTheEditorAppearsInTheList() {
        createHost("web server", "web.example.com");

        assertTrue(shown() instanceof HostsFragment);
        assertTrue(rowTitles().contains("web server"));
        // the list's column is wide enough for the row's title
        TextView title = rowView("web server").findViewById(R.id.header_text);
        // After layout at 1080 px, the header's width must be at least the text's measured pixel
        // width, so a title column squeezed narrower than "web server" fails here.
        assertTrue(title.getWidth() >= title.getPaint().measureText("web server"));
    }

    @Test
    public void editedHostShowsItsNewAlias() {
        createHost("old name", "db.example.com");

        openEditorOf("old name");
        // The editor opens with the stored address, which shows that it edits the existing host
        // and not a blank one.
        assertEquals("db.example.com", field(R.id.host_edit_text).getText().toString());
        field(R.id.alias_edit_text).setText("new name");
        save();

        List<String> rows = rowTitles();
        assertTrue(rows.contains("new name"));
        assertFalse(rows.contains("old name"));
        // Exactly one stored host: saving an edit updates the row in place instead of adding a
        // second host.
        assertEquals(1, AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter().size());
    }

    @Test
    public void hostMovedIntoAGroupShowsUnderThatGroup() {
        // The group is created first so the editor's group picker has an entry to choose.
        clickFabItem(R.string.create_new_group);
        field(R.id.title_edit_text).setText("production");
        save();
        createHost("cache", "cache.example.com");

        openEditorOf("cache");
        // Tapping the group field opens a list of groups in the content frame; clickRow picks
        // "production" and the toolbar's add action returns to the editor.
        activity.findViewById(R.id.group_text_view).performClick();
        settle();
        clickRow("production");
        toolbarAction(R.id.add);
        assertEquals("production", ((TextView) activity.findViewById(R.id.group_text_view)).getText().toString());
        save();

        assertTrue(rowTitles().contains("production"));
        // A grouped host no longer appears at the top level; its group's footer counts it instead.
        assertFalse(rowTitles().contains("cache"));
        assertEquals("1 host", ((TextView) rowView("production").findViewById(R.id.footer_text)).getText().toString());
        // Opening the group lists its members, which is where the host now shows.
        clickRow("production");
        assertTrue(rowTitles().contains("cache"));
    }

    @Test
    public void emptyAddressIsRefusedWithTheEditorsMessage() {
        clickFabItem(R.string.new_host_menu_item);
        field(R.id.alias_edit_text).setText("nowhere");
        save();

        // Still on the editor: the refused save did not navigate back to the list.
        assertTrue(shown() instanceof HostCreateFragment);
        assertEquals(activity.getString(R.string.required_field), field(R.id.host_edit_text).getError().toString());
        // A refused save stores nothing, so the hosts adapter stays empty.
        assertTrue(AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter().isEmpty());
    }

    /**
     * Opens the new-host editor from the floating menu, fills alias and address and saves; the
     * callers then expect the hosts list to be shown again.
     */
    private void createHost(String alias, String address) {
        clickFabItem(R.string.new_host_menu_item);
        assertTrue(shown() instanceof HostCreateFragment);
        field(R.id.alias_edit_text).setText(alias);
        field(R.id.host_edit_text).setText(address);
        save();
    }

    // Long press on the row selects it; the selection's Edit action opens the editor.
    private void openEditorOf(String title) {
        // performLongClick returns true only when a handler consumed the press, so a row without
        // long-press handling fails here.
        assertTrue(rowView(title).findViewById(R.id.clickable_layout).performLongClick());
        settle();
        HostsFragment hosts = (HostsFragment) shown();
        assertTrue(hosts.getSelectionHelper().isActive());
        // Running the action mode's Edit item by id works like tapping it in the contextual bar.
        assertTrue(hosts.getSelectionHelper().getActionMode().getMenu().performIdentifierAction(R.id.edit, 0));
        settle();
    }

    /**
     * Buttons are matched by their label text, not by id; the first button with that label is
     * clicked, and an AssertionError names the label when none has it.
     */
    private void clickFabItem(int labelRes) {
        FloatingActionMenu menu = activity.findViewById(R.id.floating_action_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && activity.getString(labelRes).equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no floating menu item " + activity.getString(labelRes));
    }

    private void save() {
        toolbarAction(R.id.save);
    }

    /**
     * performIdentifierAction returns false when the toolbar menu has no item with this id, so a
     * missing Save or Add action fails here.
     */
    private void toolbarAction(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    private void clickRow(String title) {
        rowView(title).findViewById(R.id.clickable_layout).performClick();
        settle();
    }

    private MaterialEditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * Returns the fragment now in the content frame, or null before the first transaction has run.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Runs pending fragment transactions, advances the paused main looper by 500 ms so posted and
     * delayed work runs, then measures and lays out the window at exactly 1080×1920. Without the
     * layout pass the recycler view has no child rows and rowTitles() would be empty.
     */
    private void settle() {
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Only attached children are read, that is the rows laid out within the 1920 px window, not
     * every item in the adapter.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child row must have a header_text TextView; a row without one makes this line
            // throw.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.header_text)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first child row whose header text equals the title exactly.
     */
    private View rowView(String title) {
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.header_text)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + rowTitles());
    }
}
