/*
 * Tests MainActivity's permission calls, where index 0 acts on WRITE_EXTERNAL_STORAGE. The granted
 * state and the rationale flag are set through Robolectric's application and package-manager
 * shadows. Answers that requestPermission sends are read back from the "UnityPlayer" log lines
 * written by the UnityPlayer stub, cut down to the bare result string. A dialog answer is
 * simulated by idling the main looper and then returning a result to the intent the activity
 * started for result.
 */
package co.lorvetor.unityplugin;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void checkPermissionTellsGrantedDeniedAndBlocked() {
        // A fresh activity has no grant and no rationale, which the activity reports as blocked or
        // never asked.
        assertEquals("PERMISSION_BLOCKED_OR_NEVER_ASKED", activity.checkPermission(activity, 0));
        showRationale();
        assertEquals("PERMISSION_DENIED", activity.checkPermission(activity, 0));
        // Index 1 stays blocked even though the rationale is now set, so its answer does not come
        // from WRITE_EXTERNAL_STORAGE's rationale flag.
        assertEquals("PERMISSION_BLOCKED_OR_NEVER_ASKED", activity.checkPermission(activity, 1));
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A grant outranks the rationale flag, which is still set.
        assertEquals("PERMISSION_GRANTED", activity.checkPermission(activity, 0));
    }

    @Test
    public void requestPermissionAnswersGrantedAtOnceWhenGrantedOrBelowApi23() {
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT forced to 22, the call must answer granted even though nothing is granted
        // yet. The finally block restores the real level so the calls below and later tests are
        // not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            activity.requestPermission(activity, 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.requestPermission(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither call started an intent for result, so no system dialog was opened on either
        // path.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Exactly two lines, one per call. This also shows the log holds nothing from other tests.
        assertEquals(List.of("PERMISSION_GRANTED", "PERMISSION_GRANTED"), unityMessages());
    }

    @Test
    public void requestPermissionSendsTheDialogsAnswerOnceAndRemovesItsFragment() {
        assertEquals("PERMISSION_GRANTED", answerDialog(PackageManager.PERMISSION_GRANTED));
        // A denial with no rationale is reported as blocked, not denied.
        assertEquals("PERMISSION_BLOCKED_OR_NEVER_ASKED", answerDialog(PackageManager.PERMISSION_DENIED));
        showRationale();
        assertEquals("PERMISSION_DENIED", answerDialog(PackageManager.PERMISSION_DENIED));
        // Three dialogs produce three messages, so each answer is sent once and only once.
        assertEquals(3, unityMessages().size());
    }

    @Test
    public void requestPermissionAsksAlsoForAppsTargetingApi26OrNewer() {
        // Setting targetSdkVersion to 26 sends the request down the activity's path for newer
        // targets. The dialog must still open and relay its answer.
        activity.getApplicationInfo().targetSdkVersion = 26;
        assertEquals("PERMISSION_GRANTED", answerDialog(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void showAppSettingsOpensThisAppsDetails() {
        activity.showAppSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package: URI built from the app's own package name.
        assertEquals("package:com.calretec.CalretecVR", settings.getDataString());
    }

    /**
     * Asks for index 0, answers the dialog with result, and returns the message this answer
     * produced. It also checks that no fragment is left behind afterwards.
     */
    private String answerDialog(int result) {
        activity.requestPermission(activity, 0);
        // The request intent exists only after the main looper runs the work that
        // requestPermission posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Returns the answer to the same intent that was started, the way the system permission
        // dialog would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        // Runs the work posted by the result callback, so the message and the fragment removal
        // happen before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getFragmentManager().getFragments().size());
        List<String> messages = unityMessages();
        return messages.get(messages.size() - 1);
    }

    private void showRationale() {
        // The flag applies only to WRITE_EXTERNAL_STORAGE and stays set for the rest of the test.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // The stub logs gameObject.methodName(message). For example,
        // "AndroidPermissions.requestPermissionsCallback(PERMISSION_DENIED)" becomes
        // "PERMISSION_DENIED". Lines sent to another object or method keep their prefix.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(line.msg.replace("AndroidPermissions.requestPermissionsCallback(", "").replace(")", ""));
        }
        return messages;
    }
}
