/*
 * Adds download and runtime-permission helpers to the Unity host activity and ties an Appboy
 * session to the activity's start and stop. downloadFile queues a DownloadManager request and
 * returns an id that getDownloadProgress and cancelDownload take back; the manager is fetched once
 * and cached. Permission codes arrive as integers and getPermissionStringFromEnumInt turns them
 * into permission names. requestPermission answers Unity at once when no prompt is needed,
 * otherwise it adds a headless PermissionRequestFragment that prompts and reports the outcome
 * through UnitySendMessage using one of the three status strings.
 */
package co.lorvetor.unityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.appboy.Appboy;
import com.google.unity.GoogleUnityActivity;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends GoogleUnityActivity {

    /**
     * UnitySendMessage finds its receiver by this name, so the scene object must carry exactly
     * this name for any result to arrive.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "AndroidPermissions"; //the gameobject name to use in the Unity project
    private static final String UNITY_REQUEST_PERMISSIONS_CALLBACK_METHOD_NAME = "requestPermissionsCallback"; //the method to call when a permission request is responded to
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED"; //the callback String if permission is granted
    /**
     * Sent when the permission is missing but a rationale is due, meaning the user refused before
     * without choosing not to be asked again.
     */
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    /**
     * Sent when the permission is missing and no rationale is due: never requested yet, or refused
     * permanently.
     */
    private static final String PERMISSION_BLOCKED_OR_NEVER_ASKED = "PERMISSION_BLOCKED_OR_NEVER_ASKED";

    /**
     * Null until the first getDownloadManager call, then reused for every later query.
     */
    private DownloadManager downloadManager;

    private DownloadManager getDownloadManager()
    {
        // Fetched on demand because getSystemService needs the activity's context, which a field
        // initializer would not yet have.
        if(downloadManager == null)
            downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

        return downloadManager;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opened on every start and closed in onStop, so each session spans one visible period of
        // the activity.
        Appboy.getInstance(this).openSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Appboy.getInstance(this).closeSession(this);
    }

    /**
     * Returns the DownloadManager id that getDownloadProgress and cancelDownload expect;
     * setDestinationUri takes a file: URI, so destinationString should be one.
     */
    public long downloadFile(String uriString, String destinationString, String title, String description)
    {
        //uriString is the location to download from
        //destinationString is the location to save locally
        Uri uri = Uri.parse(uriString);
        Uri destination = Uri.parse(destinationString);

        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setTitle(title);
        req.setDescription(description);
        // Keeps the entry listed in the system Downloads app.
        req.setVisibleInDownloadsUi(true);
        req.setDestinationUri(destination);
        // enqueue returns at once; the transfer runs in the background.
        return getDownloadManager().enqueue(req);
    }

    //check if downloadManager download is done
    public float getDownloadProgress(long downloadID) {
        //need to check status & set progress
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadID);
        Cursor c = getDownloadManager().query(q);
        // Stays -2 when no row matches the id, for example after cancelDownload removed it; -1
        // means failed, 1 finished, otherwise a fraction from 0 to 1.
        float dl_progress = -2f;
        if (c.moveToFirst()) {
            int dlstatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            float bytes_downloaded = c.getFloat(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            float bytes_total = c.getFloat(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Fraction of bytes received, e.g. 512 of 2048 bytes gives 0.25; 0 while the total is
            // unknown (-1).
            dl_progress = bytes_total > 0 ? bytes_downloaded/bytes_total : 0f;
            // Success overrides the byte ratio, so a finished download always reads 1.
            if (dlstatus==DownloadManager.STATUS_SUCCESSFUL) dl_progress=1f;
            if (dlstatus==DownloadManager.STATUS_FAILED) dl_progress=-1f;
        }
        // Each poll opens a new cursor, closed here whether or not a row was found.
        c.close();
        return dl_progress;
    }

    /**
     * remove stops the transfer, drops the entry and deletes any partial or complete file, so
     * later progress queries for this id return -2.
     */
    public void cancelDownload(long downloadID)
    {
        //cancels download, also removes it
        getDownloadManager().remove(downloadID);
    }

    /**
     * Only code 0 is mapped, to WRITE_EXTERNAL_STORAGE; any other code yields an empty string.
     */
    public static String getPermissionStringFromEnumInt(int permissionEnumInt){
        String permissionString = "";
        switch(permissionEnumInt){
            case (0):
                permissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                break;
        }
        return permissionString;
    }

    /**
     * Never prompts; the rationale check separates an earlier plain refusal (DENIED) from never
     * asked or permanently refused (BLOCKED_OR_NEVER_ASKED).
     */
    public String checkPermission(Activity currentActivity, int permissionEnum){
        String permissionStr = MainActivity.getPermissionStringFromEnumInt(permissionEnum);
        if (currentActivity.checkCallingOrSelfPermission(permissionStr) != PackageManager.PERMISSION_GRANTED){
            if (currentActivity.shouldShowRequestPermissionRationale(permissionStr)){
                return PERMISSION_DENIED;
            } else {
                return PERMISSION_BLOCKED_OR_NEVER_ASKED;
            }
        } else{
            return PERMISSION_GRANTED;
        }

    }


    /* Requests the passed in activity to get access to the ENUM
     * permission.
     *
     * @param currentActivity Activity that is requesting the given permission
     */
    public void requestPermission(final Activity currentActivity, final int permissionEnum){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // no runtime permission requests before API 23
            Log.i("AndroidPermissionUtil", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT  + ")");
            // Install-time permissions are already held on these versions, so GRANTED is sent
            // without checking.
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_REQUEST_PERMISSIONS_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            return;
        }
        try{
            final String permissionFromEnumInt = MainActivity.getPermissionStringFromEnumInt(permissionEnum);
            // Only a missing permission needs the fragment; its answer reaches Unity later, after
            // this method has returned.
            if (currentActivity.checkCallingOrSelfPermission(permissionFromEnumInt) != PackageManager.PERMISSION_GRANTED){
                final FragmentManager fragmentManager = currentActivity.getFragmentManager();
                Fragment request = new PermissionRequestFragment();
                Bundle arguments = new Bundle();
                // The enum value doubles as the request code, letting the fragment rebuild the
                // permission name and match the result to its own request.
                arguments.putInt("requestCode", permissionEnum);
                request.setArguments(arguments);
                FragmentTransaction fragmentTransactionRequest = fragmentManager.beginTransaction();
                // Container id 0 attaches the fragment without a view, so it only exists to
                // receive the permission callback.
                fragmentTransactionRequest.add(0, request);
                fragmentTransactionRequest.commit();
            } else{//already has the permission, don't make any call
                Log.i("AndroidPermissionUtil", "already granted");
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_REQUEST_PERMISSIONS_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                return;
            }
        } catch(Exception error){
            Log.w("[AndroidPermissionUtil]", String.format("Unable to request permission: %s", error.getMessage()));
            // Any failure while setting up the request is reported as DENIED so Unity still gets
            // one answer.
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_REQUEST_PERMISSIONS_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
        }
    }


    /**
     * Opens the system details screen for this app's package, where a blocked permission can be
     * enabled by hand; nothing is sent back to Unity.
     */
    public void showAppSettings(Activity currentActivity){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
        intent.setData(uri);
        currentActivity.startActivity(intent);
    }


    /**
     * Headless fragment that requestPermission adds. Android adds only public static fragment
     * classes, which it can recreate from their arguments.
     */
    public static class PermissionRequestFragment extends Fragment { //need the fragment for a callback
        /**
         * Compared with the incoming code in onRequestPermissionsResult to ignore other requests.
         */
        private int permissionsRequestCode;
        private String permissionFromEnumInt;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read from the arguments so a fragment the system recreates still knows which
            // permission to ask for.
            permissionsRequestCode = getArguments().getInt("requestCode");
            permissionFromEnumInt = MainActivity.getPermissionStringFromEnumInt(permissionsRequestCode);
        }

        @Override
        public void onStart(){
            super.onStart();
            Log.i("AndroidPermissionUtil", "fragment start");
            String[] permissions = new String[]{permissionFromEnumInt};
            Log.i("AndroidPermissionUtil", "fragment start " + permissions[0]);
            // Runs after onCreate has set both fields, and again on every later start until the
            // fragment is removed.
            requestPermissions(permissions, permissionsRequestCode);
        }
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.i("AndroidPermissionUtil", "onRequestPermissionsResult");
            if (requestCode == permissionsRequestCode) {
                // An empty grantResults array, as from an interrupted request, falls through to
                // the rationale check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("AndroidPermissionUtil", "PERMISSION_GRANTED");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_REQUEST_PERMISSIONS_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                }else if(this.getActivity().shouldShowRequestPermissionRationale(permissionFromEnumInt)){
                    Log.i("AndroidPermissionUtil", "PERMISSION_DENIED");

                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_REQUEST_PERMISSIONS_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
                }else {
                    Log.i("AndroidPermissionUtil", "PERMISSION_BLOCKED_OR_NEVER_ASKED");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_REQUEST_PERMISSIONS_CALLBACK_METHOD_NAME, PERMISSION_BLOCKED_OR_NEVER_ASKED);
                }
                // Removing the fragment after answering keeps a restart from prompting again and
                // lets the next request add a fresh fragment.
                FragmentTransaction cleanup = getFragmentManager().beginTransaction();
                cleanup.remove(this);
                cleanup.commit();
            }
        }
    }

}
