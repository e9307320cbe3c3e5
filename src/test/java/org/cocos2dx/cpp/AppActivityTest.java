/*
 * Robolectric tests of how AppActivity starts, hands deep links to the game and routes permission
 * answers through PermissionRequestManager. Each test builds the activity through start, then
 * drives it with new intents or with system permission answers via answer. It checks what the game
 * received in GameCallbacks.received, or what the shared callback wrote into answers.
 * GameCallbacks.received is static, so clearGame empties it before every test.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.alnolia.DeviceHelper.Helper;
import com.alnolia.DeviceHelper.PermissionRequestManager;
import com.alnolia.DeviceHelper.PermissionResponseCallback;

import host.GameCallbacks;

import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time. It holds
     * callback results as "permission=granted" in arrival order.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Formats each answer, so a denied phone request reads, for example,
     * "android.permission.READ_PHONE_STATE=false".
     */
    private final PermissionResponseCallback callback =
            (permission, granted) -> answers.add(permission + "=" + granted);

    /**
     * Without this, counts such as the single attributionTrack call would also include calls
     * recorded by earlier tests.
     */
    @Before
    public void clearGame() {
        GameCallbacks.received.clear();
    }

    /**
     * setup() takes the activity through create, start and resume, so everything the activity does
     * on launch has run before the test inspects it.
     */
    private ActivityController<AppActivity> start(Intent intent) {
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    /**
     * Delivers the system's answer for one permission, with request code 0, straight to the
     * activity, as if a dialog had been answered.
     */
    private void answer(AppActivity activity, String permission, int result) {
        activity.onRequestPermissionsResult(0, new String[]{permission}, new int[]{result});
    }

    @Test
    public void startGivesThePluginsTheActivityAndItsPermissionResults() {
        // The activity must register itself as the plug-in context and create the "notifications"
        // channel during launch.
        AppActivity activity = start(new Intent()).get();
        assertSame(activity, PluginWrapper.getContext());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("notifications"));

        // A result for a request that another part of the game made reaches every plug-in.
        assertFalse(PermissionRequestManager.isPermissionAlreadyGranted(Manifest.permission.RECORD_AUDIO, activity));
        // Nothing registered a callback for RECORD_AUDIO, so this answer must pass through the
        // plug-ins without adding anything to answers.
        answer(activity, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        // A fresh request must go to the system, recorded on the activity's shadow, and must not
        // answer the callback yet.
        PermissionRequestManager.requestPermission(Manifest.permission.CAMERA, callback);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(answers.isEmpty());
        answer(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // Only the CAMERA answer arrives, exactly once.
        assertEquals(List.of(Manifest.permission.CAMERA + "=true"), answers);
    }

    @Test
    public void deepLinkReachesTheGameOnce() throws Exception {
        // The query values are percent-encoded, so "50%25" must arrive as "50%".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?referrer=promo&level=3&off=50%25"));
        // Extras are decoded too and merged into the same map as the query keys, so
        // "spring%20sale" becomes "spring sale".
        intent.putExtra("campaign", "spring%20sale");
        ActivityController<AppActivity> controller = start(intent);

        assertEquals(1, GameCallbacks.valuesOf("attributionTrack").size());
        assertEquals("promo", GameCallbacks.valuesOf("attributionTrack").get(0)[0]);
        JSONObject map = (JSONObject) GameCallbacks.valuesOf("deepIntegratedMessageRecieved").get(0)[0];
        assertEquals("promo", map.getString("referrer"));
        assertEquals("3", map.getString("level"));
        assertEquals("50%", map.getString("off"));
        assertEquals("spring sale", map.getString("campaign"));

        // Delivering the intent the activity already handled must not send the message a second
        // time.
        controller.newIntent(controller.get().getIntent());
        assertEquals(1, GameCallbacks.valuesOf("deepIntegratedMessageRecieved").size());

        // A new link with no referrer still reaches the game as a second message, but adds no
        // attributionTrack call.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?level=4")));
        assertEquals(1, GameCallbacks.valuesOf("attributionTrack").size());
        map = (JSONObject) GameCallbacks.valuesOf("deepIntegratedMessageRecieved").get(1)[0];
        assertEquals("4", map.getString("level"));

        // Values are decoded only once: "A%252B" becomes "A%2B", not "A+". An empty value like
        // "level=" is kept as "".
        JSONObject values = Helper.getKeyValueFromUrl("game://open?referrer=promo%20x&level=&code=A%252B");
        assertEquals("promo x", values.getString("referrer"));
        assertEquals("A%2B", values.getString("code"));
        assertEquals("", values.getString("level"));
    }

    @Test
    public void permissionIsAskedAnsweredAndRemembered() {
        // Tracks what the activity asked the system through its shadow.
        AppActivity activity = start(new Intent()).get();
        ShadowActivity shadow = shadowOf(activity);
        String phone = Manifest.permission.READ_PHONE_STATE;

        PermissionRequestManager.requestPermission(phone, callback);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(phone, asked.requestedPermissions[0]);
        // A denial reaches the callback as false.
        answer(activity, phone, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(phone + "=false"), answers);

        // Once denied, a plain request answers at once; only a forced one asks again.
        PermissionRequestManager.requestPermission(phone, callback);
        // The very same request object means no new system request was made.
        assertSame(asked, shadow.getLastRequestedPermission());
        assertEquals(phone + "=false", answers.get(1));
        // With force set to true, a new system request is made and nothing is answered at once, so
        // answers stays at two.
        PermissionRequestManager.requestPermission(phone, callback, true);
        assertEquals(2, answers.size());
        assertEquals(phone, shadow.getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, phone, PackageManager.PERMISSION_GRANTED);
        assertEquals(phone + "=true", answers.get(2));

        // Grants the permission directly in the application's shadow, so no request has to be
        // answered.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        asked = shadow.getLastRequestedPermission();
        PermissionRequestManager.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, callback);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION + "=true", answers.get(3));
        // An already-granted permission is answered as true at once, without asking the system.
        assertSame(asked, shadow.getLastRequestedPermission());
        assertTrue(PermissionRequestManager.isPermissionAlreadyGranted(
                Manifest.permission.ACCESS_COARSE_LOCATION, activity));
    }
}
