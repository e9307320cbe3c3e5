package com.alnolia.DeviceHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;

public class PermissionRequestManager implements PluginListener{
    private static String TAG = "PermissionRequestManager";

    //exposed Map
    private static Map<String, Boolean> isPermissionRequestAlreadyMade;
    private static Map<String, Boolean> permissionAlreadyRequested = new HashMap<>();
    private final static int REQUEST_PERMISSION = 0;

    //this value should be changed to add any map
    private static Map<String, List<PermissionResponseCallback>> permissionListMap = new HashMap<>();

    //Singleton
    private static PermissionRequestManager instance = new PermissionRequestManager();

    /**
     * The eager static instance registers here when the class loads, so it receives plugin results
     * from then on. Each further instance registers again.
     */
    public PermissionRequestManager( ) {
        PluginWrapper.addListener(this);
    }
    /**
     * This method requests for Permission as asked in permission string.
     * If app is running in less than Marshmallow version or targeting API less than 23, no permission is required.
     */
    public static void requestPermission(String permissionAsked, PermissionResponseCallback callback) {
        requestPermission(permissionAsked, callback, false);
    }
    /**
     * This method requests for Permission as asked in permission string.
     * If app is running in less than Marshmallow version or targeting API less than 23, no permission is required.
     * Avoid using this method. Developer sometimes not find the way to get data if permission is
     * asked once and denied. So Permission won't be asked again unless he again ask for permission using this method.
     */
    public static void requestPermission(String permissionAsked, PermissionResponseCallback callback, boolean forceRequest) {
        // Queued first so that every exit below, including the early failures, notifies this
        // caller.
        insertCallbackInMap(permissionAsked, callback);

        Context context = PluginWrapper.getContext();
        if(context == null) {
            executeCallback(permissionAsked, false);
            return;
        }
        // Check if permission already requested and forceRequest is false
        if(permissionAlreadyRequested.get(permissionAsked) != null && permissionAlreadyRequested.get(permissionAsked) && !forceRequest) {
            executeCallback(permissionAsked, isPermissionAlreadyGranted(permissionAsked, context));
            return;
        }

        //Check for already granted
        if(isPermissionAlreadyGranted(permissionAsked, context)){
            executeCallback(permissionAsked, true);
            return;
        }

        // A runtime prompt needs an Activity, so any other context fails at once.
        if(!(context instanceof Activity)) {
            executeCallback(permissionAsked, false);
            return;
        }

        // version>API23 && permission not already granted
        Activity activity = (Activity)context;

        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        permissionAsked);

        // The answer arrives asynchronously in onRequestPermissionsResult. Callbacks stay queued
        // in permissionListMap until then, and later calls for the same permission join the same
        // list.
        ActivityCompat.requestPermissions(activity,
                new String[]{permissionAsked},
                REQUEST_PERMISSION);
    }

    private static void insertCallbackInMap(String perm, PermissionResponseCallback callback) {

        // This runs before the callback is added, so it records whether another caller was already
        // waiting for this permission.
        setPermissionRequestMade(perm);

        if(permissionListMap.get(perm) == null) {
            List<PermissionResponseCallback> list = new ArrayList<>();
            list.add(callback);
            permissionListMap.put(perm, list);
        } else {
            List<PermissionResponseCallback> list = permissionListMap.get(perm);
            // Duplicates are found with equals, so one listener is called once per result.
            if(!list.contains(callback)) {
                list.add(callback);
                permissionListMap.put(perm, list);
            }
        }
    }

    private static void executeCallback(String perm, boolean granted){
        List<PermissionResponseCallback> permissionResponseCallbacks = permissionListMap.get(perm);
        if(permissionResponseCallbacks!=null) {
            for (PermissionResponseCallback cb : permissionResponseCallbacks) {
                cb.isPermissionGranted(perm, granted);
            }
            // The list is dropped after delivery, so each callback fires at most once per request.
            permissionListMap.remove(perm);
        }
    }

    private static void setPermissionRequestMade(String perm) {
        if(isPermissionRequestAlreadyMade == null) {
            isPermissionRequestAlreadyMade = new HashMap<>();
        }

        if (permissionListMap.get(perm) != null && permissionListMap.get(perm).size() > 0)
            isPermissionRequestAlreadyMade.put(perm, true);
        else
            isPermissionRequestAlreadyMade.put(perm, false);
    }

    /**
     * This method checks if permission is already granted or not.
     * This method could be used if developer wants to create message before requesting actual permission.
     *
     */
    public static Boolean isPermissionAlreadyGranted(String permissionAsked, Context context) {

        /**
         * Set true for old versions under Marshmallow.
         */
        Boolean isPermGranted = false;
        // A null context reports not granted.
        if(context == null) return isPermGranted;

        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // When this is false the method returns true without checking the permission.
            if(!Helper.isTargetingMarshmallow()) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup falls through to the normal permission check.
            e.printStackTrace();
        }

        if (ContextCompat.checkSelfPermission(context,
                permissionAsked)
                == PackageManager.PERMISSION_GRANTED) {
            isPermGranted = true;
        }

        return isPermGranted;
    }


    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions,
                                    int[] grantResults) {
        // The request code is not checked. grantResults is read with the same index as
        // permissions, so both must have the same length. An empty result delivers nothing and
        // leaves the callbacks queued.
        for(int i=0;i<permissions.length;i++) {
            boolean permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

            executeCallback(permissions[i],permissionGranted);
            if(permissionAlreadyRequested != null) {
                // Marked even when no callback was waiting for this permission.
                permissionAlreadyRequested.put(permissions[i], true);
            }
        }

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
