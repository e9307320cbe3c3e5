package com.alnolia.installreferernotifier;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.alnolia.DeviceHelper.PermissionRequestManager;
import com.alnolia.DeviceHelper.PermissionResponseCallback;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Helper Class defines some util methods.
*/
class Helper implements PermissionResponseCallback
{
    static final private int     MARSHMALLOW_SDK_VERSION = 23;
    /**
     * Manifest meta-data key read by getApplicationName. It may hold a string or a string resource
     * id.
     */
    private static final String  APP_NAME_KEY = "com.alnolia.InstallReferrerNotifier.app_name";
    /**
     * Shared listener for location permission results. Using one instance keeps
     * PermissionRequestManager's callback list free of duplicates.
     */
    private static final Helper  helper_ = new Helper();

    // To put permissions to be verified here.
    private static final String[] permissionArray = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CAMERA",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
    * Gets the device model name.
    * @return the device model name.
    */
    static String  getDeviceModel() {
        // normalize maps null to "", so the catch covers only unexpected failures.
        try { return  normalize(Build.MODEL); }
        catch (Exception ex) { return  ""; }
    } // getDeviceModel

    /**
    * Gets the device OEM name.
    * @return the device OEM name.
    */
    static String  getDeviceOEM() {
        try { return  normalize(Build.MANUFACTURER); }
        catch (Exception ex) { return  ""; }
    } // getDeviceOEM

    /**
    * Gets the OS version.
    * @return the OS version.
    */
    static String  getDeviceOSVersion() {
        try { return  normalize(Build.VERSION.RELEASE); }
        catch (Exception ex) { return  ""; }
    } // getDeviceOSVersion

    /**
    * Gets the application's package name.
    * @param ctx a valid reference to the current context; can't be null.
    * @return the application package name.
    * @throws NullPointerException whenever the ctx is null.
    */
    static String  getApplicationPackageName(Context ctx) {
        return  (ctx.getApplicationContext().getPackageName());
    } // getApplicationPackageName

    /**
    * Gets the Device ID.
    * @param ctx a valid reference to the current context; null can be passed.
    * @return the Device ID. Empty string is returned in case of errors/null context.
    */
    static String  getDeviceId(Context ctx) {
        String deviceId = "";

        if (ctx == null) return  deviceId;

        // Without READ_PHONE_STATE this returns "" at once. The ANDROID_ID and account fallbacks
        // are tried only when the permission is held.
        final boolean hasPermission = (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) return  deviceId;

        boolean useAndroidId = true;

        try
        {
            final TelephonyManager    phoneManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (phoneManager != null) deviceId = phoneManager.getDeviceId();
            // Reached only if the telephony call did not throw. A null manager leaves "" here, and
            // the empty check below still sends that to the fallbacks.
            useAndroidId = false;
        }
        catch (Exception ex) { deviceId = null; } // Give the ANDROID id a chance in helping us.

        // Fallback order is the telephony id, then ANDROID_ID, then the first Google account name.
        // With no such account the result is null, not "".
        if (useAndroidId || isStringNullOrEmpty(deviceId))
        {
            // Try the ANDROID_ID.
            deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (isStringNullOrEmpty(deviceId))
            {
                // Get the google account as the last resort.
                deviceId = getPrimaryAccount(ctx);
            }
        }

        return  deviceId;
    } // getDeviceId

    /**
    * Gets the Android id.
    * @param ctx a valid reference to the current context.
    * @return the android id, or empty string in case of errors.
    */
    static String  getAndroidId(Context ctx) {
        String androidId = "";

        // A null ctx throws here and is swallowed, giving "".
        try { androidId = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID); }
        catch (Exception ex) { }

        return  (androidId != null) ? androidId : "";
    } // getAndroidId

    /**
    * Gets the permissions that has been granted to the application.
    * @return the permissions JSON.
    */
    public static String  getAllowedPermissions() {
        final JSONObject  permissionDetails = new JSONObject();
        final JSONArray   permArray = new JSONArray();

        try {
            for (String permission : permissionArray) {
                // Only the four permissions in permissionArray are reported. A null plugin context
                // throws inside the try, which leaves "{}" with no allowedPermissions key.
                if (PluginWrapper.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    permArray.put(permission);
                }
            }
            permissionDetails.put("allowedPermissions", permArray);
        }catch(Exception ex){}

        return permissionDetails.toString();

    } // getAllowedPermissions

    /**
    * Gets applications' details in json format.
    * @param ctx a reference to the current context; null can be passed.
    * @param apps collection of applications with package names and their respective names; can't be null.
    * @return the apps details.
    * @throws NullPointerException in case the apps are null.
    */
    public static String  getApplicationsJson(Context ctx, Map<String,String> apps) {
        final JSONObject        jAppDetails = new JSONObject();
        final JSONArray         jAppsArr    = new JSONArray();

        // The array is attached before it is filled. JSONObject keeps the reference, so entries
        // added below still appear in the output.
        try { jAppDetails.put("apps",jAppsArr); } catch (JSONException jso) { /*Ignore*/ }

        // Order follows HashMap iteration, not install order or name. Output shape:
        // {"apps":[{"package":"...","name":"..."}]}.
        for (final String pkgName : apps.keySet()) {
            try
            {
                final JSONObject appdet = new JSONObject();
                appdet.put("package",pkgName);
                appdet.put("name",apps.get(pkgName));
                jAppsArr.put(appdet);
            }
            catch (JSONException jso) { }
        }

        return  jAppDetails.toString();
    } // getApplicationsJson

    /**
    * Gets all the apps installed in this device.
    * @param ctx a valid reference to the current context; can't be null.
    * @param includeSystemApps true in case you want to include the system apps also.
    * @return the all installed apps string JSON.
    */
    public static String  getAllInstalledApplicationsJson(Context ctx, boolean includeSystemApps) { return  getApplicationsJson(ctx,getAllInstalledApplications(ctx,includeSystemApps)); }

    /**
    * Gets all the apps installed in this device.
    * @param ctx a valid reference to the current context; can't be null.
    * @param includeSystemApps true in case you want to include the system apps also.
    * @return the all installed apps collection.
    * @throws NullPointerException when the ctx is null.
    */
    public static Map<String,String>  getAllInstalledApplications(Context ctx, boolean includeSystemApps) {
        final Map<String,String> apps = new HashMap<>();
        final PackageManager    pm    = ctx.getPackageManager();

        for (PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_META_DATA)) {
            // Only FLAG_SYSTEM is tested, so updated system apps are filtered out as well.
            if (isSystemPackage(packageInfo) && (!includeSystemApps)) continue;
            // Package names are unique keys, so each app gives one entry. Labels are normalized.
            apps.put(packageInfo.packageName, normalize(pm.getApplicationLabel(packageInfo.applicationInfo).toString()));
        }

        return  apps;
    } // getAllInstalledApplications

    /**
    * Gets all the user installed apps excluding system apps.
    * @param ctx a valid reference to the current context; can't be null.
    * @return all the user installed apps.
    * @throws NullPointerException when the ctx is null.
    */
    public static Map<String,String>  getAllUserInstalledApplications(Context ctx) { return  getAllInstalledApplications(ctx,false); }

    /**
    * Gets all the user installed apps excluding system apps.
    * @param ctx a valid reference to the current context; can't be null.
    * @return all the user installed apps.
    * @throws NullPointerException when the ctx is null.
    */
    public static String  getAllUserInstalledApplicationsJson(Context ctx) { return  getAllInstalledApplicationsJson(ctx,false); }

    /**
    * Function to detect whether package is system app or not.
    */
    public static boolean  isSystemPackage(PackageInfo pi) { return ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0); }

    /**
    * Function to detect whether device has network connectivity or not.
    * @param ctx a valid reference to the current context; can't be null.
    * @return either true or false.
    * @throws NullPointerException when the ctx is null.
    */
    static boolean  isNetworkAvailable(Context ctx) {
        // Fails fast with this message instead of failing later on the manager call.
        Objects.requireNonNull(ctx, "Context is Null");

        final ConnectivityManager conMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo         active = conMgr.getActiveNetworkInfo();

        return (active != null && active.isConnected());
    } // isNetworkAvailable

    /**
    * Normalizes the input string.
    * @param inputStr a valid reference to the input string; null can be passed.
    * @return either empty string or normalized input string.
    */
    static String  normalize(String inputStr) {
        // Null or "" becomes "". Every "|" becomes "-", e.g. "a|b|c" gives "a-b-c". Whitespace is
        // kept.
        return ((inputStr != null) && (!inputStr.isEmpty()))
                ? inputStr.replace("|", "-")
                : "";
    } // normalize

    /**
    * Gets the operator's name.
    * @param ctx a valid reference to the current context; null can be passed.
    * @return either the operator's or empty string.
    */
    static String  getOperator(Context ctx) {
        String operator = "";

        if (ctx == null) return  operator;

        try
        {
            // A missing telephony service throws here, and that is swallowed to yield "".
            operator = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        }
        catch (Exception ex) { }

        return  normalize(operator);
    } // getOperator

    /**
    * Gets the hash signature.
    * @param accessKey the account's access key.
    * @param payload the payload to be signed.
    * @return the sign value of the input data + access key using MD5 algorithm.
    */
    static String  getSignature(String accessKey, String payload) { return  (calculateMD5Hash(payload + accessKey)); }

    /**
    * Functions to verify the input string is null or empty?
    * @param inputStr the input string to validate.
    * @return either true (null/empty) or false.
    */
    static boolean  isStringNullOrEmpty(String inputStr) { return  ((inputStr == null) || (inputStr.length() < 1) || (inputStr.trim().length() < 1)); }

    /**
    * calculateMD5Hash calculates the MD5 signed hash info.
    * @param input the input string to be MD5 signed.
    * @return either the md5 signed string or null.
    */
    static String  calculateMD5Hash(String input) {
        String       calculated = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the default charset, which is UTF-8 on Android. A null input throws an
            // exception that is not caught here.
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest){
                // Masking with 0xff stops a negative byte from sign-extending, so -1 becomes "ff"
                // and not "ffffffff".
                String hex = Integer.toHexString(0xff & b);
                // Pads single digits, e.g. 0x0a gives "a" and then "0a", so the result is always
                // 32 lowercase hex characters.
                while(hex.length() < 2){
                    hex = "0" + hex;
                }
                sb.append(hex);
            }

            calculated = sb.toString();
        }
        catch (NoSuchAlgorithmException nsae) { nsae.printStackTrace(); }

        // null only when MD5 is unavailable.
        return  calculated;
    } // calculateMD5Hash

    /**
    * Gets the Application Name.
    * @param ctx a valid reference to the current context; null can be passed.
    * @return the Application Name in case of success else null or empty string.
    */
    static String  getApplicationName(Context ctx) {
        String     appName = null;
        if (ctx != null)
        {

            try
            {
                ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if ((appInfo != null) && (appInfo.metaData != null))
                {
                    // Lookup order is the string meta-data, then the same key as a string resource
                    // id, then the application label.
                    appName = appInfo.metaData.getString(APP_NAME_KEY);

                    if (isStringNullOrEmpty(appName))
                    {
                        // Get this from the app resources then.
                        try
                        {
                            // Bundle.getInt returns 0 when the key is missing or not an int.
                            // getString(0) then throws, and appName is reset to null.
                            final int    resId = appInfo.metaData.getInt(APP_NAME_KEY);
                            appName = ctx.getResources().getString(resId);
                        }
                        catch (Exception ex) { appName = null; }
                    } // APP_NAME is not initialized in meta data.
                }

                // Also reached when the package has no meta-data bundle at all.
                if (isStringNullOrEmpty(appName))
                {
                    ApplicationInfo appInfo2 = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
                    appName = ctx.getPackageManager().getApplicationLabel(appInfo2).toString();
                }
            }
            catch (PackageManager.NameNotFoundException ex)  { ex.printStackTrace(); }
        } // ctx is valid.

        // normalize turns a null result into "", so callers never receive null.
        return  normalize(appName);
    } // getApplicationName

    /**
    * Gets the application version code.
    * @param ctx a valid reference to the current context; null can be passed.
    * @return the application version code in case of success else -1.
    */
    static int  getAppVersionCode(Context ctx) {
        // -1 means a null context or a failed lookup.
        int codeNum = -1;

        if (ctx != null)
        {
            try
            {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                codeNum = pInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException ex)  { ex.printStackTrace(); }
        }

        return  codeNum;
    } // getAppVersionCode

    /**
     * Gets the application version name.
     * @param ctx a valid reference to the current context; null can be passed.
     * @return the application version name in case of success else null.
     */
    static String  getAppVersionName(Context ctx) {
        // Stays null for a null context, a failed lookup, or a package with no versionName.
        String  versionName = null;

        if (ctx != null) {
            try {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return  versionName;
    } // getAppVersionName

    /**
    * Is application targeted to Marshmallow API SDK.
    * @return either true (targeted) or false.
    */
    static boolean  isTargetingMarshmallow() { return  isTargetingMarshmallow(PluginWrapper.getContext()); }

    /**
    * Is application targeted to Marshmallow API SDK.
    * @param ctx a valid reference to the current context; can't be null.
    * @return either true (targeted) or false.
    */
    static boolean  isTargetingMarshmallow(Context ctx) { return  ((getTargetSdkVersion(ctx) >= MARSHMALLOW_SDK_VERSION) && (Build.VERSION.SDK_INT >= MARSHMALLOW_SDK_VERSION)); }

    /**
    * Returns targeted Sdk version of that application.
    * @param ctx a valid reference to the current context; null can be passed.
    * @return return old version of targetSdkVersion.
    */
    static int  getTargetSdkVersion(Context ctx) {
        // Without a context or package info this falls back to HONEYCOMB (API 11), which makes
        // isTargetingMarshmallow false.
        int sdkVers = Build.VERSION_CODES.HONEYCOMB;

        if (ctx != null)
        {
            try
            {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                sdkVers = pInfo.applicationInfo.targetSdkVersion;
            }
            catch (PackageManager.NameNotFoundException ex)  { ex.printStackTrace(); }
        }
        return  sdkVers;
    } // getTargetSdkVersion

    /**
    * Gets the device Network Type.
    * @param ctx a valid reference to the current context; null can be passed.
    * @return either 2G, 3G, LTE, WIFI or NA.
    */
    static String  getNetworkType(Context ctx) {
        // Checked first because the network helpers below dereference ctx.
        if (ctx == null) return  "NA";
        // An active Wi-Fi connection wins. Otherwise the mobile subtype decides.
        if (isConnectedWifi(ctx)) return  "WIFI";

        return  (normalize(getMobileNetworkType(ctx)));
    } // getNetworkType

    public static void  getLocation() { getLocation(PluginWrapper.getContext()); }

    /**
     * Gets the device Location.
     * Use method <link>getLocationForced</link> to request the permission and get Location.
     * This method doesn't make permission request. It will get location only if granted previously.
     * @param ctx a valid reference to the current context; null can be passed.
     */
    public static void  getLocation(Context ctx) {

        // Only reads an existing grant and never prompts.
        boolean locationGranted = (ctx != null) && (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        locationExec(ctx, locationGranted);
    } // getLocation

    /**
     * Gets the device Location by making the Dangerous permission request to user.
     */
    private static void  getLocationForced() { PermissionRequestManager.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION,helper_); }
    private static void locationExec(Context ctx, boolean locationGranted)
    {
        Location lastKnownLocation = null;
        // With no permission, and also with no fix available, the callback gets "0.0" and "0.0",
        // so callers cannot tell these cases apart.
        if(!locationGranted){
            lastKnownLocation = new Location("");
            lastKnownLocation.setLatitude(0.0f);
            lastKnownLocation.setLongitude(0.0f);
            // %s formats through Double.toString regardless of locale, e.g. 12.5 gives "12.5".
            InstallReferrerNotifier.getInstance().locationCallback(ctx, String.format("%s", lastKnownLocation.getLatitude()), String.format("%s", lastKnownLocation.getLongitude()));
            return;
        }
        try {
            LocationManager locationManager = null;
            if (ctx != null)
                locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

            // LocationManager could be null in rare cases.
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setCostAllowed(false);

                // Passing false lets a disabled provider be chosen. Its last known fix may be
                // stale or null.
                String bestProvider = locationManager.getBestProvider(criteria, false);

                if (!isStringNullOrEmpty(bestProvider)) {
                    lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
                }

            }
        } catch (Exception ex) { } //no permission

        if (lastKnownLocation == null) {
            lastKnownLocation = new Location("");
            lastKnownLocation.setLatitude(0);
            lastKnownLocation.setLongitude(0);
        }

        // Every path through this method fires the callback exactly once.
        InstallReferrerNotifier.getInstance().locationCallback(ctx, String.format("%s", lastKnownLocation.getLatitude()), String.format("%s", lastKnownLocation.getLongitude()));
    } // locationExec

    /**
    * Gets the device Advertising ID.
    * @param ctx a valid reference to the current context; can't be null.
    */
    static void  getAdvertisingId(Context ctx) {
        // The task's Handler binds to the calling thread's Looper, so this must be called from a
        // Looper thread, usually the main thread.
        new AdvertisingId(ctx).execute(ctx);
    } // getAdvertisingId

    /**
    * isConnectedWifi checks if the device is connected over WiFi.
    * @return either true or false.
    */
    private static boolean  isConnectedWifi(Context ctx){
        final NetworkInfo info = getNetworkInfo(ctx);
        return ((info != null) && (info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI)));
    } // isConnectedWifi

    /**
    * Gets the NetworkInfo instance.
    * @return the NetworkInfo instance.
    */
    private static NetworkInfo  getNetworkInfo(Context ctx) {
        // Throws NullPointerException for a null ctx. getNetworkType guards against that.
        return (((ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
    } // getNetworkInfo

    /**
    * Gets the mobile network type.
    * @return either 2G, 3G, LTE, WIFI or NA.
    */
    private static String  getMobileNetworkType(Context ctx) {
        final ConnectivityManager conMgr  = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo         active = conMgr.getActiveNetworkInfo();

        if ((active != null) && active.isConnected())
        {
            // Any other connection type, an unlisted subtype, or no connection gives "NA".
            if (active.getType() == ConnectivityManager.TYPE_WIFI) return ("WIFI");
            else if (active.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                switch (active.getSubtype())
                {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS: return ("2G");


                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD: return ("3G");

                    case TelephonyManager.NETWORK_TYPE_LTE:return ("LTE");
                    // Subtypes not listed above, including newer ones, fall to "NA".
                    default:return ("NA");
                }
            }
        }
        return ("NA");
    } // getMobileNetworkType


    /**
    * Gets the first found Primary Account in (Google) Account Manager.
    * @param ctx a valid reference to the current context; can't be null.
    */
    private static String getPrimaryAccount(Context ctx) {
        AccountManager mngr    = AccountManager.get(ctx);
        Account[]      accounts = mngr.getAccountsByType("com.google");
        String         gmail    = null;

        if (accounts != null) // Take the first account from the list.
        {
            // Only the first account's name is used. It is null when there are no Google accounts.
            if (accounts.length > 0) gmail = accounts[0].name;
        }

        return  gmail;
    } // getPrimaryAccount

    /**
     * Callback method which receive the result from Permission Request.
     * @param perm Permission requested applied on.
     * @param isGranted true if granted by user.
     */
    @Override
    public void isPermissionGranted(String perm, boolean isGranted)
    {
        // Only location results are handled. Other permissions are ignored.
        if (perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
            // Uses the current plugin context, not the one originally given to getLocation.
            locationExec(PluginWrapper.getContext(), isGranted);
        }
    }

    /**
    * A simple async task to fetch device advertising ID.
    */
    static class AdvertisingId extends AsyncTask<Context, Void, String>
    {
            private Context context_;
            private Handler handler_;

            public AdvertisingId(Context context)
            {
                context_ = context;
                // Bound to the constructing thread's Looper. A thread without one throws at
                // construction.
                handler_ = new Handler();
            }

            /*
             * The following method run on main/ui thread.
             */
            @Override
            protected final void onPreExecute()
            {
                // Post the delayed task.
                handler_.postDelayed(new Runnable() {
                    // Runs on the constructing thread after 10 s unless doInBackground clears it
                    // first.
                    public void run() { onTimeout(); }
                }, 10 * 1000 /*10 seconds*/);
            }

            private void onTimeout()
            {
                // Cancel the async task.
                this.cancel(true /*interrupt its thread*/);
                // A cancelled AsyncTask skips onPostExecute, so after a timeout the caller gets
                // only this "" result.
                InstallReferrerNotifier.getInstance().advertisingIdCallback(context_,"");
            }

            @Override
            protected String doInBackground(Context... contexts)
            {
                Context           context = ((contexts != null) && (contexts.length > 0)) ? contexts[0] : null;
                AdvertisingIdClient.Info idInfo = null;
                String            advId  = "";


                if (context != null)
                {
                    // Must run off the main thread, which is why it lives in doInBackground.
                    try { idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context); }
                    catch (IOException ex) { ex.printStackTrace(); } // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting advertising: data).
                    catch (IllegalStateException ex) { ex.printStackTrace(); } // Method called on the main thread
                    catch (GooglePlayServicesNotAvailableException ex) { ex.printStackTrace(); } // Google Play services is not available entirely.
                    catch (GooglePlayServicesRepairableException ex) { ex.printStackTrace(); } // Encountered a recoverable error connecting to Google Play services.
                    catch (SecurityException ex) { ex.printStackTrace(); } // The com.google.android.gms.permission.AD_ID permission is not available.
                    catch (Exception ex) { ex.printStackTrace(); }

                    if (idInfo != null) advId = idInfo.getId();
                }

                // Keep the context used for the lookup.
                context_ = context;
                // Clear all the handler's timeout tasks.
                handler_.removeCallbacksAndMessages(null);

                // The timeout was cleared just above, so exactly one of onTimeout and
                // onPostExecute reports a result.
                return advId;
            } // doInBackground

            @Override
            protected void onPostExecute(String advId)
            {
                // context_ was replaced in doInBackground with the context passed to execute. It
                // may be null if none was passed.
                InstallReferrerNotifier.getInstance().advertisingIdCallback(context_,advId);
            } // onPostExecute
    } // AdvertisingId
}
