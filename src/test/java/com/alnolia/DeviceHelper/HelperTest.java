/*
 * Runs Helper's static API under Robolectric on a device whose network country is India. Each test
 * starts from an empty GameCallbacks record and a freshly started AppActivity, then sets
 * permissions, network, location or packages on Robolectric shadows and checks either a return
 * value or the arguments of the last recorded native callback. Permission-gated calls are driven
 * the way the system would drive them: Helper asks through the activity, and the test answers
 * through onRequestPermissionsResult. Other tests cover device and app details, network type
 * names, app lists, granted permissions, the clipboard, bundle logging, Indian currency
 * formatting, CPU use and MD5 hashing.
 */
package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import host.GameCallbacks;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** A device on an Indian network: Helper's locale is set from it when the game starts. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private Application app;
    private AppActivity activity;
    private ShadowTelephonyManager telephony;

    @Before
    public void startOnAnIndianNetwork() {
        // Clears calls recorded by earlier tests, so last() and the counts taken by valuesOf see
        // only this test's callbacks.
        GameCallbacks.received.clear();
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // Set before the activity is built, so the formatting tests see India's currency and
        // units.
        telephony.setNetworkCountryIso("in");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Grants on the application shadow; Helper's permission checks see the change at once, with no
     * request dialog.
     */
    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Plays the system's answer to a permission request; AppActivity forwards it to PluginWrapper,
     * which is how a waiting Helper call gets resumed. The request code is always 0 here.
     */
    private void answer(String permission, int result) {
        activity.onRequestPermissionsResult(0, new String[]{permission}, new int[]{result});
    }

    /**
     * Returns the argument array of the most recent call to the named callback; if there is none,
     * get(-1) throws, so a missing callback fails the test.
     */
    private Object[] last(String callback) {
        List<Object[]> calls = GameCallbacks.valuesOf(callback);
        return calls.get(calls.size() - 1);
    }

    /**
     * Makes a connected, available network the active one; the subtype only decides the name
     * Helper gives a mobile connection.
     */
    private void setNetwork(int type, int subtype) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        info.importance = importance;
        return info;
    }

    /**
     * The label becomes the app name Helper reports, and FLAG_SYSTEM in flags is what sorts an app
     * into the system group.
     */
    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void reportsDeviceAndAppDetails() {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setVersionRelease("15");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        telephony.setNetworkOperatorName("Jio");
        // Sets the installer of this app's own package, which getInstallerStoreName reports.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");

        assertEquals("Pixel 9", Helper.getDeviceModel());
        assertEquals("Google", Helper.getDeviceOEM());
        assertEquals("15", Helper.getDeviceOSVersion());
        assertEquals("a1b2c3d4", Helper.getAndroidId());
        assertEquals("Game", Helper.getApplicationName());
        assertEquals("1.0", Helper.getAppVersionName());
        assertEquals("com.alnolia.game", Helper.getApplicationPackageName(activity));
        assertEquals("com.android.vending", Helper.getInstallerStoreName());
        assertEquals("in", Helper.getCountry());
        assertEquals("Jio", Helper.getOperator());
        assertTrue(Helper.isTargetingMarshmallow());

        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        shadowOf(activityManager).setProcesses(List.of(process(app.getPackageName(),
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        assertTrue(Helper.isAppOnForeground());
        // The main process is cached while a process named with a :push suffix is in the
        // foreground; the test expects false, so only the process named exactly as the package
        // counts.
        shadowOf(activityManager).setProcesses(List.of(
                process(app.getPackageName(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED),
                process(app.getPackageName() + ":push", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        assertFalse(Helper.isAppOnForeground());
    }

    @Test
    public void reportsTheNetworkAndItsType() {
        // With the permission denied the check reports no network. Granting it alone then gives
        // true, so the shadow's default active network counts as connected.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertFalse(Helper.isNetworkAvailable());
        grant(Manifest.permission.ACCESS_NETWORK_STATE);
        assertTrue(Helper.isNetworkAvailable());

        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(Helper.isConnectedWifi());
        assertEquals("WIFI", Helper.getNetworkType());
        // Mobile subtypes map to generation names: EDGE gives 2G, UMTS gives 3G and LTE gives LTE,
        // while NR gets NA, the same name as having no network at all.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertFalse(Helper.isConnectedWifi());
        assertEquals("2G", Helper.getNetworkType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("3G", Helper.getNetworkType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("LTE", Helper.getNetworkType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("NA", Helper.getNetworkType());
        // With no active network, both availability and type report the empty case.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Helper.isNetworkAvailable());
        assertEquals("NA", Helper.getNetworkType());
    }

    @Test
    public void givesTheDeviceIdOrAsksForIt() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Without READ_PHONE_STATE and without asking for it, the call returns "" and also reports
        // (false, "") through deviceIdCb at once.
        assertEquals("", Helper.getDeviceId(false));
        assertArrayEquals(new Object[]{false, ""}, last("deviceIdCb"));

        grant(Manifest.permission.READ_PHONE_STATE);
        // Once granted, the telephony id is empty so ANDROID_ID is used; after a telephony id is
        // set, that id takes precedence.
        assertEquals("a1b2c3d4", Helper.getDeviceId(false));
        assertArrayEquals(new Object[]{true, "a1b2c3d4"}, last("deviceIdCb"));
        telephony.setDeviceId("358240051111110");
        assertEquals("358240051111110", Helper.getDeviceId(false));

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Counts calls before asking, to show that a call that requests the permission returns ""
        // and sends no callback until the request is answered.
        int calls = GameCallbacks.valuesOf("deviceIdCb").size();
        assertEquals("", Helper.getDeviceId(true));
        assertEquals(calls, GameCallbacks.valuesOf("deviceIdCb").size());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied answer ends the pending request with (false, "").
        answer(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new Object[]{false, ""}, last("deviceIdCb"));

        Helper.getDeviceId(true);
        // The grant comes before the answer, so the id read once the granted answer arrives is the
        // telephony one.
        grant(Manifest.permission.READ_PHONE_STATE);
        answer(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new Object[]{true, "358240051111110"}, last("deviceIdCb"));
    }

    @Test
    public void reportsTheLastKnownLocation() {
        // Without location permission the callback still fires, with false and both coordinates as
        // the text "0.0".
        Helper.getLocation();
        assertArrayEquals(new Object[]{false, "0.0", "0.0"}, last("onLocationUpdate"));

        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric's best provider for a coarse, free fix is GPS.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(19.076);
        location.setLongitude(72.8777);
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Cleared so the count proves one getLocation call yields exactly one update; coordinates
        // arrive as text, 19.076 and 72.8777.
        GameCallbacks.received.clear();
        Helper.getLocation();
        assertEquals(1, GameCallbacks.valuesOf("onLocationUpdate").size());
        assertArrayEquals(new Object[]{true, "19.076", "72.8777"}, last("onLocationUpdate"));
    }

    @Test
    public void reportsTheAdvertisingIdAsEmptyWithoutPlayServices() throws Exception {
        // Read through GameCallbacks.await rather than last; with no Play Services in the test,
        // the id comes back empty.
        Helper.getAdvertisingId();
        assertEquals("", GameCallbacks.await("advertisingIdReceived").get(0)[0]);
    }

    @Test
    public void copiesAnImageToExternalStorageOnceAllowed() throws Exception {
        File image = File.createTempFile("level", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});

        // Without WRITE_EXTERNAL_STORAGE the call asks for it, and a denied answer reports (false,
        // "").
        Helper.saveAndGetExternalImagePath(image.getPath());
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new Object[]{false, ""}, last("externalStorageImageCb"));

        // With the permission already granted the copy runs straight away: the file keeps its
        // name, lands in the root of external storage and has the same bytes.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Helper.saveAndGetExternalImagePath(image.getPath());
        Object[] saved = last("externalStorageImageCb");
        assertEquals(true, saved[0]);
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), image.getName()).getPath(), saved[1]);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File((String) saved[1]).toPath()));
    }

    @Test
    public void listsInstalledAppsWithAndWithoutSystemApps() {
        install("com.example.chess", "Chess", 0);
        install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);

        // Passing true includes system apps, and the game itself is listed too.
        Map<String, String> all = Helper.getAllInstalledApplications(app, true);
        assertEquals("Chess", all.get("com.example.chess"));
        assertEquals("Settings", all.get("com.android.settings"));
        assertEquals("Game", all.get("com.alnolia.game"));
        // The user-only list keeps Chess but leaves out the app flagged FLAG_SYSTEM.
        Map<String, String> user = Helper.getAllUserInstalledApplications(app);
        assertEquals("Chess", user.get("com.example.chess"));
        assertFalse(user.containsKey("com.android.settings"));
    }

    @Test
    public void listsTheGrantedPermissions() {
        // No granted permissions gives an empty string. Otherwise names are joined by commas with
        // no spaces, and the order is not the order they were granted in: CAMERA was granted first
        // but is listed last.
        assertEquals("", Helper.getAllowedPermissions());
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        assertEquals("android.permission.READ_PHONE_STATE,android.permission.CAMERA",
                Helper.getAllowedPermissions());
    }

    @Test
    public void copiesTextToTheClipboard() {
        Helper.copyStringToClipBoard("CODE42");
        // The clipboard is written on the main looper, so the queued work must run before the clip
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("CODE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void logsEveryBundleValueNestedOnesToo() {
        Bundle inner = new Bundle();
        inner.putInt("level", 3);
        Bundle bundle = new Bundle();
        bundle.putString("referrer", "promo");
        bundle.putBundle("extras", inner);
        // Each value is logged under the tag BundleDump as "key => value(class)"; a nested bundle
        // gets a line of its own containing "name(Bundle)", followed by its contents.
        Helper.printBundleValues(bundle);

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BundleDump")) {
            lines.add(item.msg);
        }
        assertTrue(lines.contains("referrer => promo(class java.lang.String)"));
        assertTrue(lines.contains("level => 3(class java.lang.Integer)"));
        // The line just before the nested value must be its bundle's heading, which shows nested
        // contents are logged right after that heading.
        assertTrue(lines.get(lines.indexOf("level => 3(class java.lang.Integer)") - 1).contains("extras(Bundle)"));
    }

    @Test
    public void formatsAmountsInTheNetworkCountrysCurrency() {
        assertEquals("₹", Helper.getCurrencySymbol());
        assertEquals("INR", Helper.getCurrencyCode());
        // 1234567.6 rounds to 1,234,568 with groups of three digits, and text that is not a number
        // gives "-1" rather than an exception.
        assertEquals("1,234,568", Helper.getNumberInFormat("1234567.6"));
        assertEquals("-1", Helper.getNumberInFormat("a lot"));
        // Indian units: 250000 is 2.5 lakh, written 2.5L, and 25000000 is 2.5 crore, written
        // 2.5Cr; 99999 is below one lakh and is only grouped.
        assertEquals("2.5L", Helper.getNumberInShort("250000"));
        assertEquals("2.5Cr", Helper.getNumberInShort("25000000"));
        assertEquals("99,999", Helper.getNumberInShort("99999"));
    }

    @Test
    public void shortAmountUnitsStartAtTheirThresholds() {
        // At exactly each threshold the unit applies, and a whole amount is written with no
        // decimal: 100000 gives 1L and 10000000 gives 1Cr.
        assertEquals("1L", Helper.getNumberInShort("100000"));
        assertEquals("1Cr", Helper.getNumberInShort("10000000"));
    }

    @Test
    public void cpuUseCountsTimeSpentInUserCode() throws Exception {
        // One busy thread per processor keeps CPU use above half while Helper measures it; the
        // finally block stops and joins them, even if the assertion fails, so none outlive the
        // test.
        AtomicBoolean busy = new AtomicBoolean(true);
        List<Thread> spinners = new ArrayList<>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Thread spinner = new Thread(() -> {
                while (busy.get()) {
                    Thread.onSpinWait();
                }
            });
            spinner.start();
            spinners.add(spinner);
        }
        try {
            assertTrue(Helper.getCpuUsage() > 50);
        } finally {
            busy.set(false);
            for (Thread spinner : spinners) {
                spinner.join();
            }
        }
    }

    @Test
    public void hashesToThirtyTwoHexDigits() {
        // Even empty input yields 32 lowercase hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Helper.calculateMD5Hash(""));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Helper.calculateMD5Hash("hello"));
    }
}
