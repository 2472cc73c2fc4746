package com.server.auditor.ssh.client.synchronization;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.connection.HostSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * The first app instance of AccountSyncTest's sync test, run by that test in an app of its own (another
 * graphics mode gives it its own Robolectric environment): signs up on the paid account, makes a host
 * and syncs it up to the test's account server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstAppInstance {

    @Test
    public void makesAHostAndSyncsItUp() throws Exception {
        // Runs before the app launches, so this instance starts as "device-a".
        AccountSyncTest.newProcess("device-a");
        AppStartTest.launch();
        AccountSyncTest.register(AccountSyncTest.EMAIL, AccountSyncTest.PASSWORD);
        // The wait below can only end once the host has gone up to the server, so registration has
        // to leave sync on.
        assertTrue(AppSettings.getInstance().isSyncEnabled());

        new HostSaver(AdapterRegistry.getInstance().getSyncServiceHelper())
                .addHost(new Host("192.0.2.10", "web", null, null, null, null, false));
        // The host counts as synced once the server has given it a positive id. get(0) takes it to
        // be the only host not deleted.
        AccountSyncTest.settle(() -> AdapterRegistry.getInstance().getHostsDbAdapter()
                .getItemListWhichNotDeleted().get(0).getIdOnServer() > 0);
    }
}
