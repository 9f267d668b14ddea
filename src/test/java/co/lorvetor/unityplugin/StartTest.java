/*
 * Checks what the merged manifest and lifecycle give the app. MainActivity must be the launcher
 * for the package. The C2D_MESSAGE permission constants from three generated Manifest classes must
 * agree, and the app must both declare and request that permission. Appboy sessions must follow
 * the activity lifecycle, read from the log lines the Appboy stub writes.
 */
package co.lorvetor.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String PACKAGE = "com.calretec.CalretecVR";

    @Test
    public void androidStartsMainActivityAsTheAppsLauncher() {
        // The launcher intent is resolved from the MAIN/LAUNCHER filter in the manifest that
        // Robolectric loaded. A missing filter gives null and fails on the next line.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(PACKAGE, activity.getPackageName());
    }

    @Test
    public void c2dMessageNameIsAPermissionTheAppDeclaresAndUses() throws Exception {
        String name = com.calretec.CalretecVR.Manifest.permission.C2D_MESSAGE;
        // The two library constants must equal the app's constant, so the permission the libraries
        // name is the app's own.
        assertArrayEquals(new String[] {name, name}, new String[] {
                com.appboy.ui.Manifest.permission.C2D_MESSAGE, com.appboy.unity.Manifest.permission.C2D_MESSAGE});
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // getPermissionInfo throws NameNotFoundException if the app does not declare the name,
        // which is why the method declares throws Exception.
        assertEquals(PACKAGE, packageManager.getPermissionInfo(name, 0).packageName);
        String[] used = packageManager.getPackageInfo(PACKAGE, PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(used).contains(name));
    }

    @Test
    public void sessionOpensOnStartAndClosesOnStop() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs the lifecycle through resume, so openSession must already be the latest
        // Appboy line.
        assertEquals("openSession " + MainActivity.class.getName(), lastAppboyLine());
        controller.stop();
        assertEquals("closeSession " + MainActivity.class.getName(), lastAppboyLine());
    }

    private static String lastAppboyLine() {
        java.util.List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("Appboy");
        // Fails with an index error if no Appboy line was logged at all.
        return lines.get(lines.size() - 1).msg;
    }
}
