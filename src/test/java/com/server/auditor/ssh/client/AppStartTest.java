/*
 * Starts the app in Robolectric the way the device's launcher would and checks that its first
 * screen comes up with a navigation drawer. launch resolves the single launcher activity from the
 * manifest and drives it to resumed; it is public so that other tests start the app the same way.
 * The test then opens the drawer, prints the title, the drawer entries and each visible text of
 * the content area, and draws the whole window into a PNG file.
 */
package com.server.auditor.ssh.client;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: `mvn test -Dtest=AppStartTest` launches the launcher activity, prints the screen and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** Starts the activity that the manifest names as launcher, as the device's launcher would. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // the system records when the app was installed: just before its first start
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Only filled in when unset, so a value set before the launch is kept.
        if (installed.firstInstallTime == 0) {
            installed.firstInstallTime = System.currentTimeMillis();
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one activity must answer the launcher intent; with none or several the test
        // fails here.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // The intent gets the found activity as its component, as a launcher sends it; setup()
        // takes the activity through create, start, post-create, resume and visible.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, main.setClassName(main.getPackage(), launcher.getName())).setup();
        // Runs what the start posted to the main looper, so the screen is complete when the
        // controller is returned.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void launcherActivityStartsWithItsDrawer() throws Exception {
        Activity activity = launch().get();
        // Compares the class name without its package prefix, e.g.
        // com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity gives
        // navigation.SshNavigationDrawerActivity.
        assertEquals("navigation.SshNavigationDrawerActivity",
                activity.getClass().getName().substring("com.server.auditor.ssh.client.".length()));
        assertEquals(Lifecycle.State.RESUMED, ((LifecycleOwner) activity).getLifecycle().getCurrentState());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        assertNotNull(drawer);
        assertTrue(navigation.getMenu().size() > 0);
        assertTrue("the app's start unpacks the bundled shell", new File(activity.getFilesDir(), "bin").isDirectory());

        // Opened without animation, and the looper is idled so that the drawer is fully open
        // before the screen is printed and drawn.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + activity.getTitle());
        Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer: " + menu.getItem(i).getTitle());
        }
        printTexts(activity.findViewById(R.id.content_frame));
        writePng(activity.getWindow().getDecorView(), new File("target/start.png"));
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children, so only what the
        // screen shows is printed.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Row: " + ((TextView) view).getText());
        }
        // Children are walked depth first, so the texts print in the order of the layout tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writePng(View view, File file) throws Exception {
        // The bitmap takes the view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the target directory when it is missing; the quality of 100 makes no difference
        // for PNG, which is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getPath());
    }
}
