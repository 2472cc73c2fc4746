/*
 * Imports servers from DigitalOcean and AWS EC2 into the saved hosts by opening
 * CloudServersActivity with the matching action, filling its form and tapping its button. Before
 * each test the static instances of AdapterRegistry and SessionManager are cleared, a
 * DigitalOceanServer is started with its URL put in a system property, and the app is launched.
 * Tests then poll the main looper with settle until the host database or the screen shows the
 * result, reading hosts back as a map from alias to address.
 */
package com.server.auditor.ssh.client.iaas;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.AwsSdkTestRunner;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.stubs.DigitalOceanServer;
import com.server.auditor.ssh.client.stubs.Ec2Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Import of cloud servers as hosts (profile screen's "Import from DigitalOcean", AWS EC2), against in-process stand-ins. */
@RunWith(AwsSdkTestRunner.class)
public class CloudImportTest {

    /**
     * Started in startApp and stopped in stopClouds.
     */
    private DigitalOceanServer digitalOcean;

    @Before
    public void startApp() throws Exception {
        // Sets the static field named instance of each class to null by reflection before the
        // launch; a class without that field throws NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[]{AdapterRegistry.class, SessionManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        digitalOcean = new DigitalOceanServer("do-token");
        // Set before the launch and cleared in stopClouds.
        System.setProperty("digitalocean.api.url", digitalOcean.getUrl());
        AppStartTest.launch();
    }

    @After
    public void stopClouds() {
        System.clearProperty("digitalocean.api.url");
        digitalOcean.stop();
    }

    @Test
    public void digitalOceanDropletIsSavedAsHostWithItsAddress() throws Exception {
        // The server was made with the token do-token, which this test enters, so the import
        // succeeds.
        digitalOcean.addDroplet("api", "203.0.113.7", "nyc3");

        AppCompatActivity screen = openImport(CloudServersActivity.ACTION_DIGITAL_OCEAN);
        ViewGroup form = screen.findViewById(R.id.container);
        ((EditText) find(form, EditText.class)).setText("do-token");
        find(form, Button.class).performClick();
        // Waits until exactly one host is saved; its address is then looked up by the droplet's
        // name.
        settle(() -> hosts().size() == 1);

        assertEquals("203.0.113.7", hosts().get("api"));
        settle(() -> texts(screen.findViewById(R.id.content_frame)).contains("1 host imported"));
    }

    @Test
    public void digitalOceanRefusingTheTokenSavesNothingAndMarksTheToken() throws Exception {
        digitalOcean.addDroplet("api", "203.0.113.7", "nyc3");

        AppCompatActivity screen = openImport(CloudServersActivity.ACTION_DIGITAL_OCEAN);
        ViewGroup form = screen.findViewById(R.id.container);
        EditText token = (EditText) find(form, EditText.class);
        // Differs from do-token, the token the server was made with; settle waits until the field
        // shows an error.
        token.setText("expired-token");
        find(form, Button.class).performClick();
        settle(() -> token.getError() != null);

        assertEquals(screen.getString(R.string.import_failed), token.getError().toString());
        assertTrue(hosts().isEmpty());
    }

    @Test
    public void ec2InstancesAreSavedAsHostsWithTheirAddresses() throws Exception {
        // One instance has a public DNS name and one has none, so both address choices are
        // checked.
        Ec2Server ec2 = new Ec2Server("AKIDEC2");
        ec2.addInstance("web", "192.0.2.5", "ec2-198-51-100-5.compute-1.amazonaws.com");
        ec2.addInstance("db", "192.0.2.6", null);
        // Set only for this test and cleared in finally, together with stopping the EC2 server.
        System.setProperty("aws.ec2.endpoint", ec2.getUrl());
        try {
            AppCompatActivity screen = openImport(CloudServersActivity.ACTION_AWS);
            ((EditText) screen.findViewById(R.id.editForAccessKey)).setText("AKIDEC2");
            ((EditText) screen.findViewById(R.id.editForSecretKey)).setText("secret");
            screen.findViewById(R.id.import_button).performClick();
            settle(() -> hosts().size() == 2);

            assertEquals("the public DNS name when there is one", "ec2-198-51-100-5.compute-1.amazonaws.com",
                    hosts().get("web"));
            assertEquals("else the private address", "192.0.2.6", hosts().get("db"));
        } finally {
            System.clearProperty("aws.ec2.endpoint");
            ec2.stop();
        }
    }

    // As the profile screen opens the import (UserInfoFragment.openDigitalOceanImport)
    private static AppCompatActivity openImport(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudServersActivity.class).setAction(action);
        // setup takes the activity through create, start and resume; idling the main looper
        // afterwards runs the messages posted while it started.
        AppCompatActivity screen = Robolectric.buildActivity(CloudServersActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Saved hosts: alias to address. */
    private static Map<String, String> hosts() {
        // Keyed by title, so hosts with the same title collapse to the last one read, and size
        // counts distinct titles.
        Map<String, String> hosts = new HashMap<>();
        for (HostDBModel host : AdapterRegistry.getInstance().getHostsDbAdapter().getItemListWhichNotDeleted()) {
            hosts.put(host.getTitle(), host.getAddress());
        }
        return hosts;
    }

    /**
     * Depth first, checking the view itself before its children; returns null when nothing
     * matches, which makes the caller's cast or click fail.
     */
    private static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // Each text is followed by a newline, in depth-first order, so contains can match a whole
        // message.
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Runs the main thread's messages until {@code done} (the loaders and the import work on background threads). */
    private static void settle(BooleanSupplier done) throws Exception {
        // Twenty-second limit; each pass runs the main looper's messages, then sleeps 20 ms of
        // real time so the background work can move on.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("the import did not get there in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
