/*
 * Gathers device, app, network and locale facts for a cocos2d-x host and hands some results to
 * native code through static native callbacks. A single eager instance, built when the class is
 * first used, registers with PluginWrapper, hooks a connectivity receiver, fixes the locale used
 * for currency and number formatting, and starts an advertising ID lookup. Many getters read
 * PluginWrapper's context on demand and return at once. Device ID, image export and location
 * report through native callbacks instead; when runtime permissions apply, they first ask
 * PermissionRequestManager, whose answer returns through isPermissionGranted. Deep link intents
 * are flattened into JSON and sent to native code together with any referrer.
 */
package com.alnolia.DeviceHelper;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper implements PermissionResponseCallback, PluginListener {

    public static final String RUPEE_SYMBOL = "\u20B9";
    /**
     * Locale fixed once by the constructor and read by the currency and number formatting methods;
     * the constructor ensures it is never left null.
     */
    private static Locale currentLocale_;
    static void createSnapshot(){
    }

    final static public int LOCATION_PERMISSION = 0;
    final static public int PHONE_STATE = 1;
    final static public int EXTERNAL_STORAGE = 2;
    private static final String APP_NAME_KEY = "com.alnolia.InstallReferrerNotifier.app_name";
    private static String REFERRER_KEY = "referrer";

    private static final int MARSHMALLOW_SDK_VERSION = 23;

    private static final String TAG = "Helper";

    private static final long LAKH_VALUE = 100000;
    private static final long CRORE_VALUE = LAKH_VALUE * 100;

    private static final String CRORE_SYMBOL = "Cr";
    private static final String LAKH_SYMBOL = "L";

    private static final String MILLION_SYMBOL = "m";
    private static final long MILLION_VALUE = 1000000;

    private static final String BILLION_SYMBOL = "b";
    private static final long BILLION_VALUE = MILLION_VALUE * 1000;


    /**
     * Permissions whose grant state getAllowedPermissions reports, checked in this order.
     */
    private static final String[] permissionArray =
            {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

    /**
     * Eager singleton: the first use of any static member of Helper runs the constructor, so
     * PluginWrapper should already hold a context by then, or the receiver and locale setup are
     * skipped. It is also the callback object passed to every permission request made here.
     */
    private static final Helper helper_ = new Helper();
    /**
     * Shared between saveAndGetExternalImagePath and the later saveAndGetExternalImagePathExec,
     * which may run only after a permission answer; a second export started before that answer
     * replaces the path.
     */
    private static String localImagePath;

    private NetworkChangedReceiver receiver;

    private Helper() {

        PluginWrapper.addListener(this);
        // A fresh instance has no receiver yet, so this block always runs during construction.
        if (this.receiver == null) {
            IntentFilter networkInfoReceiverFilter = new IntentFilter();
            networkInfoReceiverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new NetworkChangedReceiver();
            Context context = PluginWrapper.getContext();
            if (context != null) {
                // Receiver registration and locale detection both need the context, so a null
                // context leaves the network callbacks off and the locale at the Locale.US
                // fallback below.
                context.registerReceiver(receiver, networkInfoReceiverFilter);

                Locale result = null;
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        String countryCode = telephonyManager.getNetworkCountryIso();
                        if (isStringNotNullOrEmpty(countryCode)) {
                            Locale defaultLocale = context.getResources().getConfiguration().locale;
                            try {
                                // Combines the configured language with the SIM network country,
                                // e.g. language "en" and network ISO "in" give en_IN, so currency
                                // follows the network country rather than the UI setting. Locale
                                // uppercases the country code.
                                result = new Locale(defaultLocale.getLanguage(),countryCode);
                            } catch (Exception e){
                                result = context.getResources().getConfiguration().locale;
                            }
                        } else {
                            result = context.getResources().getConfiguration().locale;
                        }
                    } else {
                        result = context.getResources().getConfiguration().locale;
                    }
                } catch (Exception e){
                    // Any failure in detection clears the result so that the Locale.US fallback
                    // applies.
                    result = null;
                }
                currentLocale_ = result;
            } else{
                OLog.OLOG_E("Context is null in PluginWrapper. CALLBACKS FOR NETWORK CHANGE WILL NOT BE TRIGGERED AND DEFAULT LOCALE WILL BE USED");
            }

            if (currentLocale_ == null) {
                currentLocale_ = Locale.US;
            }
        }
        // Starts an asynchronous advertising ID lookup as soon as the singleton exists; the result
        // reaches native code through advertisingIdReceived.
        getAdvertisingId();
    }

    /**
     * Prefers the network country ISO; without a telephony service it falls back to the configured
     * locale's country, and without a context it returns "".
     */
    public static String getCountry() {
        Context context = PluginWrapper.getContext();
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                return telephonyManager.getNetworkCountryIso();
            } else {
                return context.getResources().getConfiguration().locale.getCountry();
            }
        }
        return "";
    }

    /**
     * Returns the granted entries of permissionArray joined by commas, e.g. storage and camera
     * granted give "android.permission.WRITE_EXTERNAL_STORAGE,android.permission.CAMERA". It
     * returns "" when none are granted. It expects PluginWrapper to hold a context.
     */
    public static String getAllowedPermissions() {
            String permissionsList = "";
            for (String permission : permissionArray) {
                int res = PluginWrapper.getContext().checkCallingOrSelfPermission(permission);
                if (res == PackageManager.PERMISSION_GRANTED) {
                    permissionsList += permission +",";
                }
            }
            // Each appended entry ends in a comma, so any non-empty list has a trailing comma to
            // strip.
            if (permissionsList.length() > 1) {
                permissionsList = permissionsList.substring(0,permissionsList.length()-1);
            }
        return permissionsList;
    }

    /**
     * Maps package name to its visible label. When systemAppRequired is false, packages flagged as
     * system are left out.
     */
    public static Map<String,String> getAllInstalledApplications(Context context, boolean systemAppRequired) {
        Map<String,String> pkgAppsList = new HashMap<String, String>();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        for(PackageInfo packageInfo: packageInfoList){
            if (systemAppRequired == false && isSystemPackage(packageInfo)) {
                continue;
            }
            pkgAppsList.put(packageInfo.packageName,packageManager.getApplicationLabel(packageInfo.applicationInfo).toString());
        }

        return pkgAppsList;
    }

    public static Map<String,String> getAllUserInstalledApplications(Context context) {
        return getAllInstalledApplications(context,false);
    }

    /**
     * Logs every key with its value and runtime class at error level under the BundleDump tag,
     * recursing into nested bundles between banner lines.
     */
    public static void printBundleValues(Bundle bundle){

        if (bundle == null) {
            return;
        }

        Set<String> keys = bundle.keySet();
        for (String key: keys) {
            Object val = bundle.get(key);
            if (val instanceof Bundle) {
                Log.e("BundleDump", "====================" + key +"(Bundle) => " + " ===================");
                printBundleValues((Bundle) val);
                Log.e("BundleDump", "================= END =====================");
            } else {
                Log.e("BundleDump", key + " => " + val + "(" + ((val != null)?val.getClass():"null") + ")");
            }
        }
    }

    public static boolean isSystemPackage(PackageInfo pkgInfo) {
        // A package counts as a system package when the FLAG_SYSTEM bit is set in its application
        // flags.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    static class AdvertisingId extends AsyncTask<Context, Void, String> {

        /**
         * Runs the Play Services lookup off the main thread, where that call refuses to run. Every
         * failure is only logged, so an empty string stands for "no ID".
         */
        @Override
        protected String doInBackground(Context... params) {

            Context context = params[0];
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            return adInfo!=null ? adInfo.getId() : "";
        }


        /**
         * Runs on the main thread. UnsatisfiedLinkError is swallowed so a lookup that finishes
         * before the native side is bound does not crash.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                advertisingIdReceived(result);
            } catch (UnsatisfiedLinkError e){}
        }
    }

    static public void getAdvertisingId() {
        getAdvertisingId(PluginWrapper.getContext());
    }

    /**
     * Each call starts a new lookup; the constructor makes one, and callers may repeat it.
     */
    static public void getAdvertisingId(Context context) {
        new AdvertisingId().execute(context);
    }

    public static String getDeviceModel(){
        try {
            return Build.MODEL;
        } catch (Exception e) {

        }
        return "";
    }

    public static String getDeviceOEM(){
        try {
            return Build.MANUFACTURER;
        } catch (Exception e){

        }
        return "";
    }

    static void saveAndGetExternalImagePathForced() {
        PermissionRequestManager.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, helper_);
    }

    /**
     * Copies an image to the root of external storage and reports the outcome through
     * externalStorageImageCb. A null context fails at once. With runtime permissions, the copy
     * waits for the WRITE_EXTERNAL_STORAGE answer; otherwise it runs at once with permission
     * assumed.
     */
    static void saveAndGetExternalImagePath(String imagePath) {
        Context context = PluginWrapper.getContext();
        Helper.localImagePath = imagePath;
        if (context == null) {
            externalStorageImageCb(false,"");
        } else if (isTargetingMarshmallow()) {
            saveAndGetExternalImagePathForced();
        } else {
            saveAndGetExternalImagePathExec(true);
        }

    }

    /**
     * Takes the last path segment as the file name, e.g. "assets/img/photo.png" becomes
     * "photo.png". Paths starting with "assets" are opened from the asset root by that name alone,
     * and other paths are read from the file system.
     */
    static void saveAndGetExternalImagePathExec(boolean permission) {
        String path = "";
        if (permission) {
            OutputStream out = null;
            InputStream inputStream = null;
            try {
                String imageName = Helper.localImagePath.substring(Helper.localImagePath.lastIndexOf("/") + 1, Helper.localImagePath.length());
                File file = new File(Environment.getExternalStorageDirectory(), imageName);
                if (Helper.localImagePath.startsWith("assets")) {

                    inputStream = PluginWrapper.getContext().getResources().getAssets().open(imageName);
                } else {
                    inputStream= new FileInputStream(Helper.localImagePath);
                }

                // Copies in 1 KB chunks; an existing file of the same name in external storage is
                // overwritten.
                out = new FileOutputStream(file);
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                inputStream.close();
                out.flush();
                out.close();
                // The path is set only after the copy completes, so any exception leaves it empty
                // while the callback below still reports true.
                path = Environment.getExternalStorageDirectory().toString() + "/" + imageName;
            } catch (Exception e) {
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                    if (out != null) out.close();
                } catch (IOException e) {}
            }
            externalStorageImageCb(true, path);
        } else {
            externalStorageImageCb(false, "");
        }
    }

    static public native void externalStorageImageCb(boolean state, String path);

    /**
     * Parses the string as a double and formats it in the default locale with no fraction digits,
     * e.g. "1234.56" gives "1,235" under en_US. Unparseable input leaves num at -1, so the result
     * is "-1".
     */
    public static String getNumberInFormat(String number) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        double num = -1;
        try {
            num = Double.parseDouble(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nf.format(num);
    }

    /**
     * Takes the symbol of currentLocale_'s currency. A locale without a country that Currency
     * accepts makes getInstance throw, and the fallback is "$". "Rs." in any case is replaced with
     * RUPEE_SYMBOL, which also selects the Indian short format in getNumberInShort.
     */
    public static String getCurrencySymbol() {
        String currencySymbol ="";
        try {
            currencySymbol = Currency.getInstance(currentLocale_).getSymbol();
            if (currencySymbol.equalsIgnoreCase("Rs.")) {
                currencySymbol = RUPEE_SYMBOL;
            }
        } catch (Exception e){
            currencySymbol = "$";
        }
        return currencySymbol;
    }

    /**
     * Falls back to "USD" whenever Currency cannot resolve currentLocale_.
     */
    public static String getCurrencyCode() {
        String currencyCode;
        try {
            currencyCode = Currency.getInstance(currentLocale_).getCurrencyCode();
        } catch (Exception e) {
            currencyCode = "USD";
        }
        return currencyCode;
    }

    /**
     * Picks lakh and crore units when the currency symbol is RUPEE_SYMBOL, and million and billion
     * units otherwise. Long.valueOf throws NumberFormatException on non-integer input, and this
     * method does not catch it.
     */
    public static String getNumberInShort (String amount) {
        int length = amount.length();
        long amountLong = Long.valueOf(amount);
        String amountInShort = "";
        if (getCurrencySymbol().equals(RUPEE_SYMBOL)) {
            amountInShort = getIndianFormattedNumber(amountLong,length);
        } else {
            amountInShort = getStandardFormattedNumber(amountLong, length);
        }
        return amountInShort;
    }

    /**
     * Shortened values use the default locale's formatter with at most two fraction digits, e.g.
     * 123456789 gives "12.35Cr". Amounts under 10^5 are instead grouped in currentLocale_ with no
     * fractions, e.g. 99999 under en_IN gives "99,999".
     */
    private static String getIndianFormattedNumber(long amountLong, long length) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        String amountInShort = "";
        // Each unit starts at its threshold: exactly 10^7 is shown as "1Cr" and exactly 10^5 as
        // "1L". For example, 25000000 becomes "2.5Cr" and 150000 becomes "1.5L".
        if (amountLong >= Math.pow(10,7)) {
            // The amount is widened to float before division, so very large values keep only about
            // seven significant digits before rounding.
            amountInShort = nf.format(((amountLong*1.0F)/ Math.pow(10,7))) + CRORE_SYMBOL;
        } else if (amountLong >= Math.pow(10,5)) {
            amountInShort = nf.format((amountLong*1.0F)/ Math.pow(10,5)) + LAKH_SYMBOL;
        } else {
            NumberFormat formatter1 = NumberFormat.getNumberInstance(currentLocale_);
            formatter1.setMaximumFractionDigits(0);
            return formatter1.format(amountLong);
        }
        return amountInShort;
    }

    /**
     * Amounts under 10^6 are grouped in currentLocale_, e.g. 999999 under en_US gives "999,999".
     * Larger amounts use the default locale with at most two fraction digits.
     */
    private static String getStandardFormattedNumber(long amountLong, long length) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        String amountInShort = "";
        // As in the Indian variant, each unit starts at its threshold: 1000000 becomes "1m",
        // 2500000 becomes "2.5m" and 3000000000 becomes "3b".
        if (amountLong >= Math.pow(10,9)) {
            amountInShort = nf.format(((amountLong*1.0F)/ Math.pow(10,9))) + BILLION_SYMBOL;
        } else if (amountLong >= Math.pow(10,6)) {
            amountInShort = nf.format((amountLong*1.0F)/ Math.pow(10,6)) + MILLION_SYMBOL;
        } else {
            NumberFormat formatter1 = NumberFormat.getNumberInstance(currentLocale_);
            formatter1.setMaximumFractionDigits(0);
            return formatter1.format(amountLong);
        }
        return amountInShort;
    }

    public static String getDeviceOSVersion(){
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
            return "";
        }
    }
    public static boolean isTargetingMarshmallow() {
        return isTargetingMarshmallow(PluginWrapper.getContext());
    }

    /**
     * True only when the app targets API 23 or later and also runs on API 23 or later; only then
     * are permissions requested at run time.
     */
    public static boolean isTargetingMarshmallow(Context context) {
        return (getTargetSdkVersion(context) >= MARSHMALLOW_SDK_VERSION) && (Build.VERSION.SDK_INT >= MARSHMALLOW_SDK_VERSION);
    }

    /**
     * Falls back to HONEYCOMB when there is no context or the package lookup fails, which keeps
     * isTargetingMarshmallow false in those cases.
     */
    static int getTargetSdkVersion(Context context) {
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Returns "WIFI" for a connected Wi-Fi network, and otherwise a mobile generation label or
     * "NA" from getMobileNetworkType.
     */
    public static String getNetworkType() {
        Context context = PluginWrapper.getContext();
        return isConnectedWifi() ? "WIFI" : getMobileNetworkType(context);
    }

    public static String getApplicationPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(PluginWrapper.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * With fromBackend set under runtime permissions and READ_PHONE_STATE not yet granted, this
     * only requests the permission and returns "". The ID then arrives later through deviceIdCb
     * via isPermissionGranted. Otherwise it calls deviceIdCb at once and also returns the ID.
     */
    public static String getDeviceId(boolean fromBackend) {
        String deviceId = "";
        Context context = PluginWrapper.getContext();
        if (context == null) {
            return deviceId;
        }
        if ((fromBackend) && (isTargetingMarshmallow()) && (!PermissionRequestManager.isPermissionAlreadyGranted(Manifest.permission.READ_PHONE_STATE, context))) {
            getDeviceIdForced();
        } else {
            boolean result = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (result) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        deviceId = telephonyManager.getDeviceId();
                    } else {
                        deviceId = "";
                    }
                } catch (Exception e) {
                    deviceId = "";
                }
                // A blank telephony ID is replaced by the Android ID. The fallback applies only
                // when the permission is granted; without it, the callback gets false and "".
                if (!isStringNotNullOrEmpty(deviceId)) {
                    deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
                }
            }
            deviceIdCb(result,deviceId);
        }
        return deviceId;
    }

    public static void getDeviceIdForced() {
        PermissionRequestManager.requestPermission(Manifest.permission.READ_PHONE_STATE,helper_,true);
    }

    /**
     * Permission-answer path for getDeviceIdForced. Unlike getDeviceId, it has no Android ID
     * fallback, so a blank telephony ID reaches deviceIdCb unchanged.
     */
    private void deviceIdExec (boolean permission) {
        String deviceId="";

        if (!permission) {

            deviceIdCb(false, "");

        } else {

            Context context = PluginWrapper.getContext();
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (telephonyManager != null) {
                    deviceId = telephonyManager.getDeviceId();
                } else {
                    deviceId = "";
                }
            } catch (Exception e) {
                deviceId = "";
            }
            deviceIdCb(permission, deviceId);

        }
    }

    static public native void deviceIdCb(boolean permission, String deviceId);

    public static boolean isNetworkAvailable() {
        Context context = PluginWrapper.getContext();
        return isNetworkAvailable(context);
    }

    /**
     * Throws NullPointerException for a null context. Without ACCESS_NETWORK_STATE, it logs and
     * reports false instead of querying ConnectivityManager.
     */
    public static boolean isNetworkAvailable(Context context) {

        Objects.requireNonNull(context, "Context is Null");
        boolean permission = (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                PackageManager.PERMISSION_GRANTED);
        if (!permission) {
            OLog.OLOG_E(TAG, "Add ACCESS_NETWORK_STATE first");
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Any failure, including a missing telephony service, yields "".
     */
    public static String getOperator() {
        String operator = "";
        Context context = PluginWrapper.getContext();
        if (context == null) {
            return operator;
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = manager.getNetworkOperatorName();
        } catch (Exception e) {
            operator="";
        }
        return operator;
    }

    /**
     * Returns the installer package name, or "" when there is no context, no package manager or no
     * recorded installer.
     */
    public static String getInstallerStoreName() {
        Context context = PluginWrapper.getContext();
        String installerStoreName = "";
        if (context == null) {
            return installerStoreName;
        }
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            String installerStore = packageManager.getInstallerPackageName(packageName);
            if (installerStore != null) {
                installerStoreName = installerStore;
            } else {
                installerStoreName = "";
            }
        } else {
            installerStoreName = "";
        }
        return installerStoreName;
    }

    /**
     * Reads the current grant state without requesting anything, so a missing permission reports
     * 0,0 through onLocationUpdate.
     */
    public static void getLocation() {
        Context context = PluginWrapper.getContext();
        boolean permission = context != null &&
                (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED);
        locationExec(permission);
    }

    private static void getLocationForced() {
        PermissionRequestManager.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION,helper_);
    }

    private static void locationExec(boolean permission) {
        // Without permission, a zero location is reported at once and the lookup below is skipped.
        Location location = !permission ? new Location("") : null;
        if (!permission) {
            location.setLatitude(0);
            location.setLongitude(0);

            onLocationUpdate(permission, String.format("%s", location.getLatitude()),
                    String.format("%s", location.getLongitude()));
            return;
        }

        Context context = PluginWrapper.getContext();
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setCostAllowed(false);
                // Passing false to getBestProvider allows a provider that is currently disabled,
                // whose last known location may then be null.
                String providerName = locationManager.getBestProvider(criteria, false);
                if (isStringNotNullOrEmpty(providerName)) {
                    try {
                        location = locationManager.getLastKnownLocation(providerName);
                    } catch (SecurityException e){

                    }
                }
            }
        } catch (Exception e) {
        }

        // No provider, a null last fix or any failure all end here as latitude and longitude 0.
        // The "%s" format then sends "0.0" for each.
        if (location == null) {
            location = new Location("");
            location.setLatitude(0);
            location.setLongitude(0);
        }

        onLocationUpdate(permission, String.format("%s", location.getLatitude()),
                String.format("%s", location.getLongitude()));
    }

    static public native void onLocationUpdate(boolean permission, String lat, String lng);

    /**
     * Whitespace-only strings count as empty, since the value is trimmed before the check.
     */
    static boolean isStringNotNullOrEmpty(String str) {
        return !(str == null || str.trim().isEmpty());
    }

    /**
     * Reads the name from the APP_NAME_KEY meta-data as a string, then as a string resource ID,
     * then falls back to the application label. It returns null only without a context or when the
     * package lookup fails.
     */
    public static String getApplicationName() {
        String appName = null;

        Context context = PluginWrapper.getContext();
        if(context != null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    appName = ai.metaData.getString(APP_NAME_KEY);
                    if (!isStringNotNullOrEmpty(appName)) {
                        try {
                            // Meta-data that refers to a string resource is stored as an int. When
                            // the key is missing, getInt returns 0, the resource lookup throws,
                            // and appName goes back to null.
                            appName = context.getResources().getString(ai.metaData.getInt(APP_NAME_KEY));
                        } catch (Exception e) {
                            appName = null;
                        }
                    }
                }

                if (!isStringNotNullOrEmpty(appName)) {
                    appName = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)).toString();
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return appName;
    }

    /**
     * Returns null when there is no context or the package lookup fails.
     */
    public static String getAppVersionName() {
        String version = null;

        Context context = PluginWrapper.getContext();
        if(context != null) {
            try {
               PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
               version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Matches only a process whose name equals the package name, so a separately named process of
     * the same app never counts as foreground.
     */
    public static boolean isAppOnForeground() {

        Context context = PluginWrapper.getContext();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    // Samples /proc/stat twice and returns the busy share of CPU time in between, in percent.
    static float getCpuUsage(){
        // The first line of /proc/stat is read twice, 360 ms apart. Any read or parse failure
        // returns 0.
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            String[] toks = load.split(" +");

            // In the aggregate "cpu" line, splitting on runs of spaces puts the label at index 0,
            // so user time sits at index 1 and idle at index 4. The busy sum is every counter
            // from 1 to 8 but idle, which is kept separately.
            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            try {
                Thread.sleep(360);
            } catch (Exception e) {}

            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Busy delta over total delta as a percent, e.g. cpu 1000→1090 and idle 4000→4270 give
            // 90 / 360 × 100 = 25.
            return (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)) * 100;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return 0;

    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnectedWifi() {
        NetworkInfo info = getNetworkInfo(PluginWrapper.getContext());
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }


    /**
     * A connected mobile network is mapped by subtype to "2G", "3G" or "LTE"; any other subtype,
     * any other network type and no connection give "NA".
     */
    private static String getMobileNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info =  cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                // 2G
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                // 3G
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                                // 4G
                        return "LTE";
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return "NA";
                }
            }


        }
        return "NA";
    }

    /**
     * Turns the URL's query parameters into JSON string values. A repeated name keeps only its
     * first value, e.g. "?a=1&a=2" gives {"a":"1"}. At API 11 or lower, no names are read and the
     * object stays empty.
     */
    public static JSONObject getKeyValueFromUrl(String url) {
        JSONObject result = new JSONObject();
        Uri uri = Uri.parse(url);
        Set<String> query_param_keys = new HashSet<String>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            query_param_keys = uri.getQueryParameterNames();
        }
        for (String key : query_param_keys) {
            try {
                // getQueryParameter has already decoded the value.
                String val = uri.getQueryParameter(key);
                val = (val == null) ? "" : val;
                result.put(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Flattens a deep-link intent into one JSON object and sends it to native code. Intents
     * without a data URI, intents relaunched from history, and intents already marked as processed
     * are skipped.
     */
    public static void ParseIntent(Intent intent) {

        if (intent == null || intent.getData() == null ) {
            return;
        }

        boolean alreadyProcessed = intent.getBooleanExtra("already_processed", false);
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 || alreadyProcessed) {
            return;
        }

        JSONObject dataMap =  new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key: keys) {
                // getString gives null for non-string extras, so those keys are stored as "".
                String val = bundle.getString(key);
                try{
                    val = (val == null) ? "" : val;
                    try {
                        // Extras are URL-decoded as UTF-8, e.g. "a%20b" and "a+b" both become "a
                        // b".
                        dataMap.put(key, URLDecoder.decode(val, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        dataMap.put(key, val);
                        e.printStackTrace();
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        Uri uri = intent.getData();
        Set<String> query_param_keys = new HashSet<String>();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            query_param_keys = uri.getQueryParameterNames();
        }
        String referrer = null;
        for (String key : query_param_keys) {
            try{
                // getQueryParameter has already decoded the value.
                String val = uri.getQueryParameter(key);
                val = (val == null) ? "" : val;

                if (key.equals(REFERRER_KEY)) {
                    referrer = val;
                }
                // Query parameters are added after the extras, so a query key replaces an extra of
                // the same name.
                dataMap.put(key,val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The referrer is sent before the deep-link message, and only when it is not blank.
        setAttributionRefferal(referrer);
        deepIntegratedMessageRecieved(dataMap);
        // Marks this Intent object so that a later ParseIntent call on it returns early.
        intent.putExtra("already_processed",true);
    }

    private static void setAttributionRefferal(String refferal) {
        if (isStringNotNullOrEmpty(refferal)) {
             attributionTrack(refferal);
        }
    }

    //callback to send data back to c++
    static public native void attributionTrack(String refferal);

    static public native void deepIntegratedMessageRecieved(JSONObject extraParams);

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Exceptions are ignored here, such as the one unregisterReceiver throws for a receiver that
     * was never registered.
     */
    @Override
    public void onDestroy() {
        try {
            if (receiver != null) {
                PluginWrapper.getContext().unregisterReceiver(receiver);
            }
        } catch (Exception e){}
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * Receives the answers to the permission requests made with helper_ and resumes the matching
     * step. Permissions other than these three are ignored.
     */
    @Override
    public void isPermissionGranted(String permission, boolean result) {
        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            deviceIdExec(result);
        } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationExec(result);
        }else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveAndGetExternalImagePathExec(result);
        }

    }

    static public native void advertisingIdReceived(String advId);

    /**
     * Hashes the input's bytes in the platform default charset and returns the digest as 32
     * lowercase hex characters, or null if MD5 is unavailable.
     */
    public static String calculateMD5Hash(String input) {

        MessageDigest digest;
        String hashString = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The 0xFF mask stops sign extension, so byte -1 becomes "ff" rather than
                // "ffffffff". The padding turns 0x0a into "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hashString =  hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashString;
    }

    /**
     * Clipboard access is posted to the main thread. Before HONEYCOMB the legacy text clipboard is
     * used; later versions set a plain-text clip labelled "code".
     */
    static void copyStringToClipBoard(final String text) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    Context context = PluginWrapper.getContext();
                    if (context != null) {
                        android.text.ClipboardManager clipboard =
                                (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(text);
                    }
                } else {
                    Context context = PluginWrapper.getContext();
                    if (context != null) {
                        android.content.ClipboardManager clipboard =
                                (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip =
                                android.content.ClipData.newPlainText("code", text);
                        clipboard.setPrimaryClip(clip);
                    }
                }
            }
        });

    }
}
