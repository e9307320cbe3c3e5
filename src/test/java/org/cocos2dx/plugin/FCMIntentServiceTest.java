/*
 * Robolectric tests of FCMIntentService: how a data push becomes a notification, a channel, a
 * group summary or a tap intent, and how a new token reaches the game. Before each test the app's
 * process is marked as cached, then the service is created. Pushes go in through push as key-value
 * pairs, and the results are read from ShadowNotificationManager. A push without notification_id
 * is shown under id 50, and one with it under that id. Image pushes download in the background, so
 * those tests poll with GameCallbacks.runUntil, which idles the main looper between checks.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import host.GameCallbacks;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FCMIntentServiceTest {
    private Application app;
    private FCMIntentService service;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void createTheServiceInTheBackground() {
        GameCallbacks.received.clear();
        app = RuntimeEnvironment.getApplication();
        // Set before any push so pushes count as arriving in the background. The foreground test
        // shows importance is read again at each push.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        service = Robolectric.buildService(FCMIntentService.class).create().get();
        manager = app.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    /**
     * Replaces the process list with a single entry for this package at the given importance.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** Delivers a data push, as Firebase would: its keys and values in pairs. */
    private void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Pairs are read two at a time. An odd count would index past the end on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        // The sender name does not matter to these tests; only the data map does.
        service.onMessageReceived(new RemoteMessage("sender", data));
    }

    /**
     * Returns null when the extra is missing, so assertions can tell absent text apart.
     */
    private static String text(Notification notification, String extra) {
        CharSequence value = notification.extras.getCharSequence(extra);
        return value == null ? null : value.toString();
    }

    /**
     * The intent that tapping notification id would launch, read from its content PendingIntent.
     */
    private Intent tapped(int id) {
        return shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void plainPushIsShownOnItsChannel() {
        push("payload", "Your energy is full", "title", "Energy");
        // With no notification_id the notification goes under id 50 on the "notifications"
        // channel.
        Notification shown = notifications.getNotification(50);
        assertEquals("notifications", shown.getChannelId());
        assertEquals("Energy", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", text(shown, Notification.EXTRA_TEXT));

        // The channel name and sound URL arrive percent-encoded and must be decoded before the
        // channel is created.
        push("payload", "Coins!", "channel_id", "coins", "channel_name", "Coin%20rain",
                "sound_url", "android.resource%3A%2F%2Fcom.alnolia.game%2Fraw%2Fcoins");
        NotificationChannel channel = manager.getNotificationChannel("coins");
        assertEquals("Coin rain", channel.getName().toString());
        assertEquals(Uri.parse("android.resource://com.alnolia.game/raw/coins"), channel.getSound());
        // The second push replaces id 50 and now uses the "coins" channel.
        assertEquals("coins", notifications.getNotification(50).getChannelId());

        manager.cancelAll();
        // A push with a title but no payload shows nothing.
        push("title", "Only a title");
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushIsShownOnlyForThisVersion() {
        // The push naming "v1_v2" is shown and the one naming only "v2" is not. A push with no
        // version is always shown.
        push("payload", "For v1 and v2", "version", "v1_v2");
        assertEquals(1, notifications.size());
        manager.cancelAll();
        push("payload", "For v2", "version", "v2");
        assertEquals(0, notifications.size());
        push("payload", "For all");
        assertEquals(1, notifications.size());
    }

    @Test
    public void nothingIsShownWhileTheGameIsInTheForeground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        push("payload", "Your energy is full");
        assertEquals(0, notifications.size());
    }

    @Test
    public void groupSummaryIsUpdatedUntilDismissed() throws Exception {
        // A push with notification_id 7 posts a group summary under id 7, in group "Game7_PUSH".
        push("payload", "Gift 1", "notification_id", "7");
        Notification summary = notifications.getNotification(7);
        assertEquals("Game7_PUSH", summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        // A second push in the group updates the same summary: the count stays at one and the
        // newest text is first in the text lines. EXTRA_TEXT still holds the first message.
        push("payload", "Gift 2", "notification_id", "7");
        summary = notifications.getNotification(7);
        assertEquals(1, notifications.size());
        assertEquals("Gift 2", summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertEquals("Gift 1", text(summary, Notification.EXTRA_TEXT));

        // Simulates the user dismissing the summary. The broadcast runs on the main looper, so it
        // must be idled before the next push.
        summary.deleteIntent.send();
        ShadowLooper.shadowMainLooper().idle();
        push("payload", "Gift 3", "notification_id", "7");
        // After dismissal the group starts over, so the next push's text is the summary text.
        assertEquals("Gift 3", text(notifications.getNotification(7), Notification.EXTRA_TEXT));
    }

    @Test
    public void imagePushShowsTheDownloadedPicture() throws Exception {
        // Reads the image from the source tree, so the test must run from the module root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        // Port 0 lets the system choose a free loopback port, read back on the next lines.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/gift.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        String base = "http://127.0.0.1:" + images.getAddress().getPort();
        try {
            push("payload", "A gift for you", "title", "Gift", "image_url", base + "/gift.png");
            // The image is fetched in the background, so the notification shows up only after
            // polling.
            assertTrue(GameCallbacks.runUntil(() -> notifications.getNotification(50) != null));
            Notification shown = notifications.getNotification(50);
            assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals("Gift", text(shown, Notification.EXTRA_TITLE));

            manager.cancelAll();
            // No context serves this path, so the server answers 404. The notification is still
            // shown, just without the big-picture template.
            push("payload", "A gift for you", "title", "Gift", "image_url", base + "/missing.png");
            assertTrue(GameCallbacks.runUntil(() -> notifications.getNotification(50) != null));
            assertNull(notifications.getNotification(50).extras.getString(Notification.EXTRA_TEMPLATE));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            images.stop(0);
        }
    }

    @Test
    public void newTokenReachesTheGame() {
        // A new token goes straight to the game's OnTokenReceived callback.
        service.onNewToken("token-123");
        assertEquals("token-123", GameCallbacks.valuesOf("OnTokenReceived").get(0)[0]);
    }

    @Test
    public void tapOpensTheGameWithTheMessagesLinkAndTracking() throws Exception {
        // The action link's query values, otrack and google.message_id must all reach the game
        // once the notification is tapped.
        push("payload", "Claim your reward", "action", "game://open?referrer=push&level=5",
                "otrack", "campaign-9", "google.message_id", "m-1");
        // Launches the activity with the very intent the tap would send.
        Robolectric.buildActivity(AppActivity.class, tapped(50)).setup();

        assertEquals("push", GameCallbacks.valuesOf("attributionTrack").get(0)[0]);
        JSONObject map = (JSONObject) GameCallbacks.valuesOf("deepIntegratedMessageRecieved").get(0)[0];
        assertEquals("campaign-9", map.getString("otrack"));
        assertEquals("m-1", map.getString("google.message_id"));
        assertEquals("5", map.getString("level"));
    }

    @Test
    public void tapCarriesTheNewestMessageOfALink() throws Exception {
        push("payload", "First", "action", "game://open?level=6", "otrack", "first");
        push("payload", "Second", "action", "game://open?level=6", "otrack", "second");
        // Two pushes with the same link on id 50: the tap intent carries the newest extras.
        assertEquals("second", tapped(50).getStringExtra("otrack"));
        push("payload", "Gift", "action", "game://open?level=6", "otrack", "gift", "notification_id", "27");
        push("payload", "Bonus", "action", "game://open?level=6", "otrack", "bonus", "notification_id", "28");
        // Ids 27 and 28 keep separate tap intents, so 28's push leaves 27 with "gift" and 50 with
        // "second".
        assertEquals("gift", tapped(27).getStringExtra("otrack"));
        assertEquals("second", tapped(50).getStringExtra("otrack"));

        // An image URL the download is expected to fail on. The notification is still shown after
        // the attempt, so the tests poll for it.
        push("payload", "First", "action", "game://open?level=6", "otrack", "first", "image_url", "http://127.0.0.1:9/none");
        assertTrue(GameCallbacks.runUntil(() -> "first".equals(tapped(50).getStringExtra("otrack"))));
        push("payload", "Second", "action", "game://open?level=6", "otrack", "second", "image_url", "http://127.0.0.1:9/none");
        // Even through the background download, the later push ends up being the one the tap
        // carries.
        assertTrue(GameCallbacks.runUntil(() -> "second".equals(tapped(50).getStringExtra("otrack"))));
    }

    @Test
    public void eachGroupKeepsItsOwnDismissal() throws Exception {
        push("payload", "Gift 1", "notification_id", "17");
        push("payload", "Bonus 1", "notification_id", "18");

        // Dismisses only group 17's summary; group 18 must keep its summary untouched.
        notifications.getNotification(17).deleteIntent.send();
        ShadowLooper.shadowMainLooper().idle();
        push("payload", "Gift 2", "notification_id", "17");
        assertEquals("Gift 2", text(notifications.getNotification(17), Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotification(18));
    }
}
