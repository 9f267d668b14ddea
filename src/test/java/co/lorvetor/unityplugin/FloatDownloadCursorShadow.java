/*
 * Replaces DownloadManager.query for any test class that lists it in @Config, so every progress
 * query the activity makes reads this copy.
 */
package co.lorvetor.unityplugin;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Test-side fill for Robolectric's download service, whose cursor has no getFloat: hands
 * MainActivity the same rows (status, bytes so far, total) in a MatrixCursor, as a device would.
 */
@Implements(DownloadManager.class)
public class FloatDownloadCursorShadow extends ShadowDownloadManager {
    /**
     * The order matters: the copy loop reads COLUMNS[0] as an int and the two byte counts as
     * longs, in this order.
     */
    private static final String[] COLUMNS = {DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES};

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // super.query still applies the Query's filter. If no request matches, for example a
        // cancelled id, the loop adds nothing and the caller gets an empty cursor.
        Cursor rows = super.query(query);
        MatrixCursor copy = new MatrixCursor(COLUMNS);
        while (rows.moveToNext()) {
            copy.addRow(new Object[] {rows.getInt(rows.getColumnIndex(COLUMNS[0])),
                    rows.getLong(rows.getColumnIndex(COLUMNS[1])), rows.getLong(rows.getColumnIndex(COLUMNS[2]))});
        }
        // The source cursor is closed here because the caller only ever receives the copy. Columns
        // outside COLUMNS are not present in the copy.
        rows.close();
        return copy;
    }
}
