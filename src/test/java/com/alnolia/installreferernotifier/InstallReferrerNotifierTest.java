/*
 * Tests InstallReferrerNotifier against a local NotifyServer, which records each notice it
 * receives as a map of fields. Setup gives the device an ANDROID_ID, network and location
 * permissions and a GPS fix before the activity starts, so a notice carries those values. The
 * install_notified flag in the notifier's private preferences decides whether an install notice is
 * sent again: true stops further sends, and false, written when there is no network or the send
 * fails, lets a later call send again. The notices are sent without blocking the caller, so tests
 * wait for the flag or the server's count with GameCallbacks.runUntil.
 */
package com.alnolia.installreferernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import host.GameCallbacks;
import host.NotifyServer;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerNotifierTest {
    private Application app;
    private SharedPreferences prefs;
    private NotifyServer server;

    @Before
    public void startTheGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This id comes back in the notice as dev_id_2.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        // Sent in the notice as the text "12.97" and "77.59".
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Robolectric.buildActivity(AppActivity.class).setup();
        // Opens the same preferences file the notifier writes, through its public name constant.
        prefs = app.getSharedPreferences(InstallReferrerNotifier.PREFS_PRIVATE, Context.MODE_PRIVATE);
        // A fresh server for each test; stopTheServer closes it after every test.
        server = new NotifyServer();
    }

    @After
    public void stopTheServer() {
        server.close();
    }

    @Test
    public void installIsNotifiedOnce() throws Exception {
        InstallReferrerNotifier.notifyInstall("splash", "u1,u2", "2.0");
        // Waits until the notifier records success, since the send does not complete on the
        // calling thread.
        assertTrue(GameCallbacks.runUntil(() -> prefs.getBoolean("install_notified", false)));

        assertEquals(1, server.notices.size());
        Map<String, String> notice = server.notices.get(0);
        // No referrer gives "NO_REF", and the advertising id is empty in this environment.
        assertEquals("NO_REF", notice.get("referral"));
        assertEquals("splash", notice.get("source"));
        assertEquals("u1,u2", notice.get("user_ids"));
        assertEquals("2.0", notice.get("it_version"));
        assertEquals("12.97", notice.get("lat"));
        assertEquals("77.59", notice.get("long"));
        assertEquals("a1b2c3d4", notice.get("dev_id_2"));
        assertEquals("Game", notice.get("app"));
        assertEquals("", notice.get("advid"));

        // A second call after success must send nothing: the looper is idled, time is allowed for
        // background work, and the looper is idled again before counting.
        InstallReferrerNotifier.notifyInstall("splash", "u1,u2", "2.0");
        ShadowLooper.shadowMainLooper().idle();
        Thread.sleep(500);
        ShadowLooper.shadowMainLooper().idle();
        assertEquals(1, server.notices.size());
    }

    @Test
    public void noticeHasNoLocationWithoutThePermission() throws Exception {
        // Denying alone is not enough: getLocation has to run again to replace the held fix, after
        // which the notice carries "0.0" for both coordinates.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Helper.getLocation(app);
        InstallReferrerNotifier.notifyInstall("splash", "u1", "2.0");
        assertTrue(GameCallbacks.runUntil(() -> prefs.getBoolean("install_notified", false)));
        assertEquals("0.0", server.notices.get(0).get("lat"));
        assertEquals("0.0", server.notices.get(0).get("long"));

        // The notifier keeps the location for the process; the other tests expect the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Helper.getLocation(app);
    }

    @Test
    public void nothingIsSentWithoutANetwork() {
        // With no active network, the notifier writes the flag as false and sends nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        InstallReferrerNotifier.notifyInstall("splash", "u1", "2.0");
        ShadowLooper.shadowMainLooper().idle();

        // contains plus a false read against a default of true proves an explicit false was
        // stored, not just a missing key.
        assertTrue(prefs.contains("install_notified"));
        assertFalse(prefs.getBoolean("install_notified", true));
        assertEquals(0, server.notices.size());
    }

    @Test
    public void guestAndFacebookLoginsAreNotified() throws Exception {
        // A guest login with an empty token gets, as its token, a hash computed by
        // calculateMD5Hash; the same value is sent as guestToken and token, and user is the player
        // name.
        InstallReferrerNotifier.notifyLogin("menu", "player7", "", "guest", "u1", "2.0");
        assertTrue(GameCallbacks.runUntil(() -> server.notices.size() == 1));
        Map<String, String> guest = server.notices.get(0);
        assertEquals("guest", guest.get("token_type"));
        assertEquals(Helper.calculateMD5Hash("acmeplayer7guest"), guest.get("guestToken"));
        assertEquals(guest.get("guestToken"), guest.get("token"));
        assertEquals("player7", guest.get("user"));

        // A Facebook login sends its token unchanged as both fbToken and token, and sends
        // guestToken as "".
        InstallReferrerNotifier.notifyLogin("menu", "player7", "EAAB-token", "facebook", "u1", "2.0");
        assertTrue(GameCallbacks.runUntil(() -> server.notices.size() == 2));
        Map<String, String> facebook = server.notices.get(1);
        assertEquals("facebook", facebook.get("token_type"));
        assertEquals("EAAB-token", facebook.get("fbToken"));
        assertEquals("EAAB-token", facebook.get("token"));
        assertEquals("", facebook.get("guestToken"));
    }

    @Test
    public void failedNoticeIsSentAgainLater() throws Exception {
        // With the server closed the send fails; the test waits for the flag to be written and
        // checks that it is false.
        server.close();
        InstallReferrerNotifier.notifyInstall("splash", "u1", "2.0");
        assertTrue(GameCallbacks.runUntil(() -> prefs.contains("install_notified")));
        assertFalse(prefs.getBoolean("install_notified", true));

        server = new NotifyServer();
        // A new server and a second call send the notice that failed before, then set the flag to
        // true.
        InstallReferrerNotifier.notifyInstall("splash", "u1", "2.0");
        assertTrue(GameCallbacks.runUntil(() -> prefs.getBoolean("install_notified", false)));
        assertEquals(1, server.notices.size());
    }
}
