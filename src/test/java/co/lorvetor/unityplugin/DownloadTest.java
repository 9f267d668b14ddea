/*
 * Tests MainActivity's download calls against Robolectric's shadowed DownloadManager. Each test
 * builds a fresh activity, enqueues through downloadFile, and then reads or changes the shadow
 * request to see what the activity reports. The shadow lets a test set status and byte counts
 * without a network. Every query the activity makes goes through FloatDownloadCursorShadow,
 * installed by @Config.
 */
package co.lorvetor.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FloatDownloadCursorShadow.class)
public class DownloadTest {
    private MainActivity activity;
    private ShadowDownloadManager downloads;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow holds every request the activity enqueues, keyed by the id that downloadFile
        // returns, so getRequest(id) finds the right one.
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadFileEnqueuesAVisibleRequestWithItsValues() {
        long id = activity.downloadFile("http://localhost/a.zip", "file:///sdcard/a.zip", "A", "first file");
        // The second call must return a different id; otherwise getRequest(id) below could return
        // request B instead of A.
        assertNotEquals(id, activity.downloadFile("http://localhost/b.zip", "file:///sdcard/b.zip", "B", "second"));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals("http://localhost/a.zip", request.getUri().toString());
        assertEquals("file:///sdcard/a.zip", request.getDestination().toString());
        assertEquals("A", request.getTitle());
        assertEquals("first file", request.getDescription());
        // downloadFile has no parameter for visibility, so every request it makes must show in the
        // downloads UI.
        assertTrue(request.getVisibleInDownloadsUi());
    }

    @Test
    public void progressFollowsTheDownloadServiceAndCancelRemovesOnlyThatDownload() {
        long id = activity.downloadFile("http://localhost/a.zip", "file:///sdcard/a.zip", "A", "");
        long other = activity.downloadFile("http://localhost/b.zip", "file:///sdcard/b.zip", "B", "");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setBytesSoFar(512);
        request.setTotalSize(2048);
        // 512 of 2048 bytes gives 512 / 2048 = 0.25. A delta of 0 asks for exact equality, which
        // holds because 0.25 is exact in binary.
        assertEquals(0.25f, activity.getDownloadProgress(id), 0f);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The bytes are still 512 of 2048, so a successful status must report 1 no matter what the
        // counts say.
        assertEquals(1f, activity.getDownloadProgress(id), 0f);
        request.setStatus(DownloadManager.STATUS_FAILED);
        assertEquals(-1f, activity.getDownloadProgress(id), 0f);

        // Marking the other request successful first gives it a fixed value of 1 to compare after
        // the cancel.
        shadowOf(downloads.getRequest(other)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.cancelDownload(id);
        // After the cancel, the id reports -2, not the -1 used for a failure, while the other
        // download still reports 1.
        assertEquals(-2f, activity.getDownloadProgress(id), 0f);
        assertEquals(1f, activity.getDownloadProgress(other), 0f);
    }
}
