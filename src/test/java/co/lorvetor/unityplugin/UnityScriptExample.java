/*
 * Walks through the plug-in calls in the order a game would make them, printing results instead of
 * asserting. Log lines from the UnityPlayer and Appboy stubs appear among the prints. The steps
 * run in sequence: permission request and dialog answer, two downloads, progress reads, a cancel,
 * the settings screen, and finally stop. The dialog answer and the download shadow work as in
 * PermissionTest and DownloadTest.
 */
package co.lorvetor.unityplugin;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/** The start: Android launches the app, then the game's C# scripts call the plug-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FloatDownloadCursorShadow.class)
public class UnityScriptExample {
    @Test
    public void run() {
        // Sends log output to standard output as it happens, so stub lines appear in order with
        // the prints.
        ShadowLog.stream = System.out;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calretec.CalretecVR");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity plugin = controller.get();

        System.out.println("checkPermission(0): " + plugin.checkPermission(plugin, 0));
        plugin.requestPermission(plugin, 0);
        // The dialog intent exists only after the main looper runs the work that requestPermission
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(plugin).getNextStartedActivityForResult().intent;
        shadowOf(plugin).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        // Runs the result callback, which logs the granted answer as a UnityPlayer line.
        shadowOf(Looper.getMainLooper()).idle();

        long first = plugin.downloadFile("http://localhost/a.bundle", "file:///sdcard/a.bundle", "A", "Level A");
        long second = plugin.downloadFile("http://localhost/b.bundle", "file:///sdcard/b.bundle", "B", "Level B");
        System.out.println("downloadFile: ids " + first + ", " + second);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) plugin.getSystemService(Activity.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest service = shadowOf(downloads.getRequest(first));
        // The status is left at the shadow request's default here. DownloadTest only shows bytes
        // over total, such as 1024 / 4096 = 0.25, once the status is STATUS_RUNNING.
        service.setBytesSoFar(1024);
        service.setTotalSize(4096);
        System.out.println("getDownloadProgress, running: " + plugin.getDownloadProgress(first));
        service.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful status prints 1 regardless of the byte counts.
        System.out.println("getDownloadProgress, successful: " + plugin.getDownloadProgress(first));
        plugin.cancelDownload(second);
        // A cancelled download has no row left, which the activity reports as -2.
        System.out.println("getDownloadProgress, cancelled: " + plugin.getDownloadProgress(second));

        plugin.showAppSettings(plugin);
        Intent settings = shadowOf(plugin).getNextStartedActivity();
        System.out.println("showAppSettings started: " + settings.getAction() + " " + settings.getDataString());
        // stop() makes the Appboy stub log closeSession, which ends the output.
        controller.stop();
    }
}
