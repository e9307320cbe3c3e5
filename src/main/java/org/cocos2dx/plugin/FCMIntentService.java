/*
 * Receives Firebase Cloud Messaging data messages and, only while the app is not in the
 * foreground, turns them into local notifications. onMessageReceived reads known keys from the
 * data map and may register a notification channel with a custom sound. It then packs the values
 * into a NotificationData and passes it to NotificationGenerator if the message's version tag
 * allows it. New registration tokens are forwarded to GCMHelper. The string constants are the
 * data-map keys the sender uses.
 */
package org.cocos2dx.plugin;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {
    public static final String MESSAGE_EXTRA = "payload";
    public static final String VERSION_EXTRA = "version";
    public static final String GROUPING_ID_EXTRA = "notification_id";
    public static final String LINK_EXTRA = "action";
    public static final String BIG_STYLE_NOTIFICATION = "big_style_notification";
    public static final String PUSH_PAYLOAD = "otrack";
    public static final String PUSH_TIME = "otime";
    public static final String PRIORITY = "priority";
    public static final String TITLE = "title";
    public static final String IMAGE_URL = "image_url";
    public static final String SOUND_URL = "sound_url";
    public static final String PUSH_MESSAGE_ID = "google.message_id";
    public static final String SOUND_CHANNEL_ID = "channel_id";
    public static final String SOUND_CHANNEL_NAME = "channel_name";
    public static final String SOUND_CHANNEL_DESCRIPTION = "channel_description";
    /**
     * The version token this code accepts; a message's version field must contain it as one of its
     * underscore-separated parts.
     */
    private static final String VERSION = "v1";
    /**
     * Channel id used when the message names none; even then a channel is registered only if a
     * channel name is also sent.
     */
    private static final String DEFAULT_NOTIFICATION_CHANNEL = "notifications";

    /**
     * Returns true only when a running process named exactly like the package has foreground
     * importance. A null process list counts as background, and processes with other names are
     * ignored.
     */
    private boolean isAppOnForeground() {
        Context context = this.getApplicationContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses == null) return false;

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage == null) return;
        remoteMessage.getFrom();

        Map<String, String> data = remoteMessage.getData();
        // Foreground messages are dropped entirely, so while the app is visible no channel is
        // created and no notification is shown.
        if (data == null || isAppOnForeground()) {
            return;
        }

        // Each missing key becomes an empty string, so later checks only need isEmpty.
        String message = data.containsKey(FCMIntentService.MESSAGE_EXTRA) ? data.get(FCMIntentService.MESSAGE_EXTRA).toString() : "";
        String version = data.containsKey(FCMIntentService.VERSION_EXTRA) ? data.get(FCMIntentService.VERSION_EXTRA).toString() : "";
        String link = data.containsKey(FCMIntentService.LINK_EXTRA) ? data.get(FCMIntentService.LINK_EXTRA).toString() : "";
        String groupingId = data.containsKey(FCMIntentService.GROUPING_ID_EXTRA) ? data.get(FCMIntentService.GROUPING_ID_EXTRA).toString() : "";
        String priority = data.containsKey(FCMIntentService.PRIORITY) ? data.get(FCMIntentService.PRIORITY).toString() : "";
        String title = data.containsKey(FCMIntentService.TITLE) ? data.get(FCMIntentService.TITLE).toString() : "";
        String imageUrl = data.containsKey(FCMIntentService.IMAGE_URL) ? data.get(FCMIntentService.IMAGE_URL).toString() : "";
        String payload = data.containsKey(FCMIntentService.PUSH_PAYLOAD) ? data.get(FCMIntentService.PUSH_PAYLOAD).toString() : "";
        String messageId = data.containsKey(FCMIntentService.PUSH_MESSAGE_ID) ? data.get(FCMIntentService.PUSH_MESSAGE_ID).toString() : "";
        String bigStyleNotificationFlag = data.containsKey(FCMIntentService.BIG_STYLE_NOTIFICATION) ? data.get(FCMIntentService.BIG_STYLE_NOTIFICATION).toString() : "";
        String soundUrl = data.containsKey(FCMIntentService.SOUND_URL) ? data.get(FCMIntentService.SOUND_URL).toString() : "";
        String channelName = data.containsKey(FCMIntentService.SOUND_CHANNEL_NAME) ? data.get(FCMIntentService.SOUND_CHANNEL_NAME).toString() : "";
        // A missing description falls back to the raw channel name, and a missing channel id falls
        // back to the default channel.
        String channelDescription = data.containsKey(FCMIntentService.SOUND_CHANNEL_DESCRIPTION) ? data.get(FCMIntentService.SOUND_CHANNEL_DESCRIPTION).toString() : channelName;
        String channelId = data.containsKey(FCMIntentService.SOUND_CHANNEL_ID) ? data.get(FCMIntentService.SOUND_CHANNEL_ID).toString() : DEFAULT_NOTIFICATION_CHANNEL;

        // A channel needs both an id and a name. The sound URL, name and description are
        // URL-decoded first, so "Daily%20Alerts" or "Daily+Alerts" becomes "Daily Alerts".
        if(!channelId.isEmpty() && !channelName.isEmpty() ){
            createNotificationChannel(channelId, UrlDecode(soundUrl), UrlDecode(channelName), UrlDecode(channelDescription));
        }

        // Only "true", in any letter case, turns on big style; a missing flag or any other text
        // gives false.
        boolean isBigStyleNotification = Boolean.parseBoolean(bigStyleNotificationFlag);

        // A message, an image URL or a grouping id is required; a title or link on its own
        // produces no notification.
        if ((message != null && !message.isEmpty())
                || (imageUrl != null && !imageUrl.isEmpty())
                || (groupingId != null && !groupingId.isEmpty())) {
            NotificationData notificationData = new NotificationData();

            notificationData.setMessage(message);
            notificationData.setVersionExtra(version);
            notificationData.setLink(link);
            notificationData.setGroupingId(groupingId);
            notificationData.setPriority(priority);
            notificationData.setTitle(title);
            notificationData.setImageUrl(imageUrl);
            notificationData.setIsBigStyleNotification(isBigStyleNotification);
            notificationData.setPayload(payload);
            notificationData.setGoogleMessageId(messageId);
            // The notification data keeps the sound URL undecoded, unlike the decoded copy given
            // to the channel.
            notificationData.setSoundUrl(soundUrl);
            notificationData.setMapData(data);
            notificationData.setChannelId(channelId);

            // With a version field, the notification is shown only if one "_"-separated token
            // equals VERSION: "v0_v1" passes, while "v2" or "v10" is dropped. Without a version
            // field it is always shown.
            if (version != null && !version.isEmpty()) {
                String[] versions = version.split("_");
                if (ContainsVersion(versions, FCMIntentService.VERSION)) {
                    notificationData.setVersionExtra(version);
                    requestNotification(this.getApplicationContext(), notificationData);
                }
            } else {
                requestNotification(this.getApplicationContext(), notificationData);
            }
        }
    }

    private void requestNotification(Context context, NotificationData notificationData) {
        NotificationGenerator.generateNotification(context, notificationData);
    }

    /**
     * Tokens must match exactly, including letter case; a null or empty array yields false.
     */
    private boolean ContainsVersion(String[] versions, String version) {
        if (versions != null && versions.length > 0) {
            for (String ver : versions) {
                if (ver.equals(version)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each new registration token is passed to GCMHelper before the base class handles it.
     */
    @Override
    public void onNewToken(String token) {
        GCMHelper.OnTokenReceived(token);
        super.onNewToken(token);
    }

    /**
     * Channels are given default importance. On Android, registering an id that already exists
     * does not replace that channel's sound, so a later message with a new sound URL for the same
     * id keeps the first sound.
     */
    private void createNotificationChannel(String channelId, String url, String name, String description) {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            if (url != null && !url.isEmpty()) {
                Uri soundUri = Uri.parse(url);

                if (soundUri != null) {
                    // Attach a custom sound
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();

                    channel.setSound(soundUri, attributes);
                }
            }


            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Decodes percent escapes as UTF-8 and turns '+' into a space. If decoding throws, for example
     * on a malformed escape such as "%zz", the input is returned unchanged.
     */
    private static String UrlDecode(String existingString) {
        String decodedString = existingString;
        try {
            decodedString = URLDecoder.decode(existingString, "UTF-8");
        } catch (Exception e) {
        }
        return decodedString;
    }
}
