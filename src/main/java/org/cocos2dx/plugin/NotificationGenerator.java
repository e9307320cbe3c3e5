/*
 * Builds and posts Android notifications from NotificationData in one of three forms: grouped
 * under a grouping id, with a picture downloaded from a URL, or plain. generateNotification picks
 * the form. The grouped path builds a child notification only to reuse its content intent, then
 * posts a group summary whose builder is cached per group id in a static map. A delete broadcast
 * removes that cache entry when the user dismisses the summary. The picture path downloads on an
 * AsyncTask and posts from onPostExecute. Icons, app name and launch activity come from manifest
 * meta-data, and the NotificationManager is fetched lazily and kept in a static field.
 */
package org.cocos2dx.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NotificationGenerator implements PluginListener{

    /**
     * Manifest meta-data keys. getApplicationName tries PUSH_APP_NAME before APP_NAME, and each
     * may hold a plain string or a string resource id.
     */
    private static final String APP_NAME = "com.alnolia.InstallReferrerNotifier.app_name";
    private static final String PUSH_APP_NAME = "com.alnolia.pushhelper.app_name";
    private static final String LARGE_ICON = "com.alnolia.push_notification_large_icon_id";
    private static final String SMALL_ICON = "com.alnolia.push_notification_small_icon_id";
    private static final String LAUNCH_ACTIVITY = "com.alnolia.push_launch_activity";

    /**
     * Plain and picture notifications are all posted under this one id, so each new one replaces
     * the last one shown. It is also the base of the content PendingIntent request codes.
     */
    private static final int NOTIFICATION_ID = 50;
    /**
     * Extra key that carries the group id in the delete broadcast, so the receiver knows which map
     * entry to drop.
     */
    private static final String GROUP_ID_EXTRA = "notification_id";
    /**
     * Action used both by the delete intent and by the IntentFilter the receiver is registered
     * with, so the two must stay equal.
     */
    private static final String NOTIFICATION_CLEARED_ACTION = "notification_cleared";

    /**
     * Fetched on the first show call and reused by every later one.
     */
    private static NotificationManager notificationManager;
    /**
     * One entry per group id while its summary is cached. While an entry exists, later messages
     * for that group reuse its builder instead of building a new summary.
     */
    private static HashMap<String, GroupedNotification>
            groupedNotificationMap = new HashMap<String, GroupedNotification>();

    /**
     * Eager singleton. Its private constructor runs once at class load and adds this instance as a
     * PluginWrapper listener, which is how onDestroy below can be reached.
     */
    private static final NotificationGenerator  notificationGenerator_ = new NotificationGenerator();

    /**
     * Single receiver instance. createSummaryNotification registers it whenever a group has no
     * cache entry, and onDestroy unregisters it.
     */
    private static final DeleteNotificationReceiver receiver =
            new DeleteNotificationReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String notificationId =
                            intent.getStringExtra(GROUP_ID_EXTRA);
                    // A null or empty id is ignored. Removing the entry makes the next message for
                    // that group build a fresh summary with a new delete intent.
                    if (notificationId != null &&
                            !notificationId.isEmpty()) {
                        groupedNotificationMap.remove(notificationId);
                    }
                }
            };

    private NotificationGenerator() {
        PluginWrapper.addListener(this);
    }

    /**
     * Generate Image Notification.
     * @param context App Context.
     * @param data NotificationData.
     */
    public static void generateImageNotification(Context context,
                                                 NotificationData data) {
        // The download runs in doInBackground and the notification is shown from onPostExecute. A
        // failed download still shows a notification, just without the big picture.
        new ImageDownloader(context, data).execute(data.getImageUrl());
    }

    /**
     * A non-empty grouping id takes precedence over an image URL. For example, data with grouping
     * id "7" and an image URL goes down the grouped path and the image is never downloaded. Both
     * non-image paths pass null image bytes, so the large icon comes from meta-data.
     */
    public static void generateNotification(Context context,
                                            NotificationData data) {
        if (data.getGroupingId() != null && !data.getGroupingId().isEmpty()) {
            generateIdNotification(context, data.getMessage(), null,
                    data.getLink(), data.getGroupingId(), data.getPriority(),
                    data.getTitle(), data.isBigStyleNotification(),
                    data.getPayload(), data.getGoogleMessageId(), data.getSoundUrl(),
                    data.getMapData(), data.getChannelId());
        } else if (data.getImageUrl() != null && !data.getImageUrl().isEmpty()) {
            generateImageNotification(context, data);
        } else {
            generateNotification(context, data.getMessage(), null,
                    data.getLink(), data.getPriority(), data.getTitle(),
                    data.isBigStyleNotification(), data.getPayload(), data.getGoogleMessageId(), data.getSoundUrl(),
                    data.getMapData(), data.getChannelId());
        }
    }

    public static void generateIdNotification(Context context, String msgBody,
                                               byte[] imageByteArray,
                                               String deepLink, String groupId,
                                               String priority, String title,
                                               boolean isBigStyle,
                                               String payload,
                                               String messageId,
                                               String soundUrl, Map mapData,
                                               String channelId) {
        // The grouped path: the summary is posted under the numeric group id.
        showIdNotification(context, msgBody, imageByteArray, deepLink, groupId,
                priority, title, isBigStyle, payload, messageId, soundUrl, mapData, channelId);

    }

    public static void generateNotification(Context context, String msgBody,
                                            byte[] imageByteArray,
                                            String deepLink, String priority,
                                            String title, boolean isBigStyle,
                                            String payload, String messageId, String soundUrl,
                                            Map mapData, String channelId) {
        // The plain path: always posted under NOTIFICATION_ID.
        showNotification(context, msgBody, imageByteArray, deepLink, priority,
                title, isBigStyle, payload, messageId, soundUrl, mapData, channelId);

    }

    /**
     * Shared builder for plain notifications and grouped children. The content title starts as the
     * app name and is replaced by a non-empty title. The large icon is the decoded bytes, or else
     * the meta-data icon. When isIdNotification is set, groupId must be non-null because its hash
     * feeds the request code.
     */
    private static NotificationCompat.Builder createNotification(Context context, String msgBody,
                                                                 byte[] imageByteArray,
                                                                 String deepLink, String priority,
                                                                 String title,
                                                                 boolean isIdNotification, String groupId,
                                                                 boolean isBigStyle,
                                                                 String payload,
                                                                 String messageId,
                                                                 String soundUrl, Map mapData,
                                                                 String channelId) {

        System.out.println("NOTIFICATION RECEIVED SHOWN");
        // decodeByteArray returns null for bytes it cannot decode, so the meta-data fallback below
        // also covers bad image data.
        Bitmap largeIconBitmap = null;
        if (imageByteArray != null) {
            try {
                largeIconBitmap = BitmapFactory.decodeByteArray(imageByteArray,
                        0, imageByteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(largeIconBitmap==null) {
            largeIconBitmap = getLargeIcon(context);
        }
        int smallIcon = getSmallIcon(context);
        // channelId is passed straight to the builder; nothing here creates or checks the channel.
        NotificationCompat.Builder  builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setTicker(msgBody)
                .setContentTitle(getApplicationName(context))
                .setContentText(msgBody);

        // A custom sound keeps only vibration and lights from the defaults; otherwise DEFAULT_ALL
        // turns on every default, including the default sound.
        if(!soundUrl.isEmpty()){
            try {
                Uri defaultSoundUri = Uri.parse(soundUrl);
                builder.setSound(defaultSoundUri);
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            } catch (Exception e){
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        // BigTextStyle lets the full message show when the notification is expanded, instead of
        // one truncated line.
        if (isBigStyle) {
            //Style for Bigtext Notification
            NotificationCompat.Style style = new NotificationCompat.BigTextStyle()
                    .bigText(msgBody);
            builder.setStyle(style);
        }
        if (isIdNotification) {
            // Builds the same group key that createSummaryNotification sets, so the child and its
            // summary are bundled together.
            builder.setGroup(getPushGroupName(context, groupId));
        }
        // Priority arrives as a numeric string. A non-numeric value is logged and the builder's
        // default priority stays. showIdNotification passes null here, so grouped children never
        // get priority or title; only their summary does.
        if (priority != null) {
            try {
                builder.setPriority(Integer.parseInt(priority));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (title != null && !title.isEmpty()) {
            // A null or empty title keeps the app name set above.
            builder.setContentTitle(title);
        }

        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }
        Intent intent = null;
        // A null launch activity gives an Intent with no component, which still carries the deep
        // link and extras.
        Class launchActivity = getLaunchActivity(context);
        if (launchActivity != null) {
            intent = new Intent(context, launchActivity);
        } else {
            intent = new Intent();
        }
        Uri deepLinkUri = null;
        // Any parse failure leaves deepLinkUri null, so the intent then carries no data URI.
        try {
            deepLinkUri = Uri.parse(deepLink);
        } catch (Exception ex) {
        }
        intent.setData(deepLinkUri);
        // These extras are read back by whatever activity the intent opens; otime records when the
        // notification was built.
        intent.putExtra("google.message_id", messageId);
        intent.putExtra("otrack", payload);
        intent.putExtra("otime", System.currentTimeMillis());
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity forward and closes
        // activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntent identity ignores extras, so each shown notification gets its own request
        // code: plain ones NOTIFICATION_ID, each group's summary one from its group id. Its
        // PendingIntent is then updated with the newest extras of that notification.
        PendingIntent pIntent = PendingIntent.getActivity(context,
                isIdNotification ? NOTIFICATION_ID + groupId.hashCode() : NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // showIdNotification reads this PendingIntent back from the built child and hands it to
        // the group summary.
        builder.setContentIntent(pIntent);

        return builder;
    }

    /**
     * The first message of a group builds a new summary: icons, group key, summary flag, delete
     * intent and sound, then registers the receiver. Later messages reuse the cached builder and
     * only refresh priority, title, style and content intent. Either way the builder is stored
     * back under groupId before returning.
     */
    private static NotificationCompat.Builder createSummaryNotification(Context context, byte[] imageByteArray,
                                                                        String msgBody, PendingIntent contentIntent,
                                                                        String groupId, String priority,
                                                                        String title, String soundUrl,
                                                                        String channelId) {
        String appname = getApplicationName(context);
        GroupedNotification groupedNotification = null;
        NotificationCompat.Builder builder;

        // An entry exists from the first message until the delete broadcast removes it.
        if (groupedNotificationMap.get(groupId) != null) {
            groupedNotification = groupedNotificationMap.get(groupId);
            builder = groupedNotification.getNotificationCompatBuilder();
        } else {
            // The constructor derives the next id from a numeric group id.
            groupedNotification = new GroupedNotification(groupId);
            builder = new NotificationCompat.Builder(context, channelId);
            Bitmap largeIconBitmap = null;
            if (imageByteArray != null) {
                try {
                    largeIconBitmap = BitmapFactory.decodeByteArray(imageByteArray,
                            0, imageByteArray.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(largeIconBitmap==null) {
                largeIconBitmap = getLargeIcon(context);
            }
            int smallIcon = getSmallIcon(context);

            // The delete intent fires when the user dismisses the summary, which clears this
            // group's cache entry through the receiver.
            builder.setContentTitle(appname)
                    .setContentText(msgBody)
                    .setSmallIcon(smallIcon)
                    .setAutoCancel(true)
                    .setTicker(msgBody)
                    .setGroup(getPushGroupName(context, groupId))
                    .setGroupSummary(true)
                    .setDeleteIntent(getDeleteIntent(context, groupId));

            // Same sound rule as in createNotification: a parsed custom sound keeps only vibration
            // and lights from the defaults.
            if(!soundUrl.isEmpty()){
                try {
                    Uri defaultSoundUri = Uri.parse(soundUrl);
                    builder.setSound(defaultSoundUri);
                    builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                } catch (Exception e){
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }

            if (largeIconBitmap != null) {
                builder.setLargeIcon(largeIconBitmap);
            }
            // The receiver is registered on the application context, and this happens each time a
            // group has no cache entry.
            if (receiver != null) {
                receiver.registerReceiver(context.getApplicationContext(),
                        new IntentFilter(NOTIFICATION_CLEARED_ACTION));
            }
        }
        // This is where grouped notifications get their priority, since the child was built with
        // null.
        if (priority != null) {
            try {
                builder.setPriority(Integer.parseInt(priority));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Unlike createNotification, an empty title is applied here too; only null keeps the
        // current title.
        if (title != null) {
            builder.setContentTitle(title);
        }
        // The style is replaced on every message, so the summary's expanded view shows only the
        // newest message.
        NotificationCompat.Style style =
                getUpdatedStyle(msgBody, builder);
        // The summary opens the newest child's intent, so tapping it follows the latest message's
        // deep link and extras.
        builder.setStyle(style)
                .setContentIntent(contentIntent);
        groupedNotification.setNotificationCompatBuilder(builder);
        // Written back on every call, so the map always holds the most recently updated builder.
        groupedNotificationMap.put(groupId, groupedNotification);
        return builder;
    }

    /**
     * The explicit package keeps the broadcast inside this app. The request code differs per
     * group, so each call cancels and replaces only that group's earlier delete intent.
     */
    private static PendingIntent getDeleteIntent(Context context, String groupId) {
        Intent intent = new Intent(NOTIFICATION_CLEARED_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GROUP_ID_EXTRA, groupId);
        // groupId.hashCode() as request code keeps each group's delete PendingIntent separate.
        // FLAG_CANCEL_CURRENT drops that group's earlier one before creating this one.
        return PendingIntent.getBroadcast(
                context,
                groupId.hashCode(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Builds an InboxStyle holding a single line with msgBody and sets it on the builder. The
     * caller sets the returned style again, which has the same effect.
     */
    private static NotificationCompat.Style
    getUpdatedStyle(String msgBody, NotificationCompat.Builder builder) {
        NotificationCompat.Style style =
                new NotificationCompat.InboxStyle()
                        .addLine(msgBody);
        builder.setStyle(style);
        return style;
    }

    private static void showIdNotification(Context context, String msgBody,
                                         byte[] imageByteArray,
                                         String deepLink, String groupId,
                                         String priority, String title,
                                         boolean isBigStyle, String payload,
                                         String messageId,
                                         String soundUrl, Map mapData,
                                         String channelId) {
        // The child is built with null priority and title; the summary below receives them
        // instead.
        NotificationCompat.Builder builder = createNotification(context, msgBody,
                imageByteArray, deepLink, null,
                null, true, groupId, isBigStyle, payload,
                messageId, soundUrl, mapData, channelId);
        int notifId = 0;
        // The same tracking values go into the notification extras as into the intent extras, so
        // both places carry them.
        Bundle mapBundle = new Bundle();
        mapBundle.putString("google.message_id", messageId);
        mapBundle.putString("otrack", payload);
        mapBundle.putLong("otime", System.currentTimeMillis());
        builder.addExtras(mapBundle);
        // The child is built here, even if it is never posted, so that its contentIntent can be
        // passed on to the summary.
        Notification singleNotification = builder.build();

        PendingIntent contentIntent =
                singleNotification.contentIntent;
        NotificationCompat.Builder summaryBuilder =
                createSummaryNotification(context, imageByteArray,  msgBody, contentIntent,
                        groupId, priority, title, soundUrl, channelId);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (summaryBuilder != null) {
            int notifIdSummary;
            // The group id doubles as the notify id. For example, "12" gives 12, so a later
            // message for group 12 replaces that summary in place. A non-numeric id such as "news"
            // falls to -1, and then nothing is posted.
            try {
                notifIdSummary = Integer.parseInt(groupId);
            } catch (Exception e) {
                e.printStackTrace();
                notifIdSummary = -1;
            }
            if (notifIdSummary != -1) {
                summaryBuilder.addExtras(mapBundle);
                notificationManager.notify(notifIdSummary, summaryBuilder.build());
            }
        } else if (singleNotification != null) {
            notifId = getNextAvailableGroupedNotificationId(groupId);
            // notifId comes from the group's cached next id.
            notificationManager.notify(notifId, singleNotification);
        }
    }

    private static void showNotification(Context context, String msgBody, byte[] imageByteArray,
                                         String deepLink, String priority, String title,
                                         boolean isBigStyle, String payload,
                                         String messageId,
                                         String soundUrl, Map mapData,
                                         String channelId) {
        // Priority and title go to this builder directly, because a plain notification has no
        // summary.
        NotificationCompat.Builder builder = createNotification(context, msgBody,
                imageByteArray, deepLink, priority, title, false,
                null, isBigStyle, payload, messageId, soundUrl, mapData, channelId);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Bundle mapBundle = new Bundle();
        mapBundle.putString("google.message_id", messageId);
        mapBundle.putString("otrack", payload);
        mapBundle.putLong("otime", System.currentTimeMillis());
        builder.addExtras(mapBundle);
        // Posting under NOTIFICATION_ID replaces any plain or picture notification shown before.
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    /**
     * Returns 0 when the group has no entry, otherwise the stored next id plus one. For example,
     * with an entry created for group "12" (next id 13), the result is 14.
     */
    private  static int getNextAvailableGroupedNotificationId(String groupId) {
        GroupedNotification groupedNotification =
                groupedNotificationMap.get(groupId);
        if (groupedNotification == null) {
            return 0;
        }
        int newId =
                groupedNotification.getNextIdAvailable();
        groupedNotification.setNextIdAvailable(newId);
        return newId + 1;
    }

    /**
     * Runs from onPostExecute with the downloaded bitmap, which may be null. A null title is
     * written into data as the app name, so the caller's object is changed. The large icon only
     * ever comes from meta-data here.
     */
    private static void showImageNotification(Context context,
                                              NotificationData data,
                                              Bitmap imageBitmap) {
        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
        String deepLink = data.getLink();
        // The summary text is shown under the picture in the expanded view.
        bigPicStyle.setSummaryText(data.getMessage());

        Bitmap largeIconBitmap = getLargeIcon(context);
        if (data.getTitle() == null) {
            data.setTitle(getApplicationName(context));
        }
        int smallIcon = getSmallIcon(context);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, data.getChannelId())
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setTicker(data.getMessage())
                .setContentTitle(data.getTitle())
                .setContentText(data.getMessage())
                .setLargeIcon(largeIconBitmap)
                .setGroupSummary(true);

        // data.getSoundUrl() is dereferenced directly, so this path needs a non-null sound URL.
        if(!data.getSoundUrl().isEmpty()){
            try {
                Uri defaultSoundUri = Uri.parse(data.getSoundUrl());
                mBuilder.setSound(defaultSoundUri);
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            } catch (Exception e){
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
        } else {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        // Without a bitmap no style is set, and the notification shows as plain title and text.
        if (imageBitmap != null) {
            bigPicStyle.bigPicture(imageBitmap);
            bigPicStyle.setBigContentTitle(data.getTitle());
            mBuilder.setStyle(bigPicStyle);
        }
        Intent intent = null;
        Class launchActivity = getLaunchActivity(context);
        if (launchActivity != null) {
            intent = new Intent(context, launchActivity);
        } else {
            intent = new Intent();
        }
        Uri deepLinkUri = null;
        // Unlike createNotification, a null link is checked here before parsing.
        if (deepLink != null) {
            try {
                deepLinkUri = Uri.parse(deepLink);
            } catch (Exception ex) {
            }
        }
        intent.setData(deepLinkUri);
        intent.putExtra("google.message_id", data.getGoogleMessageId());
        intent.putExtra("otrack", data.getPayload());
        intent.putExtra("otime", System.currentTimeMillis());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 keeps this PendingIntent apart from the plain ones, which use
        // NOTIFICATION_ID. Each is updated with the newest extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pIntent);
        if (data.getPriority() != null) {
            try {
                mBuilder.setPriority(Integer.parseInt(data.getPriority()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Bundle mapBundle = new Bundle();
        mapBundle.putString("google.message_id", data.getGoogleMessageId());
        mapBundle.putString("otrack", data.getPayload());
        mapBundle.putLong("otime", System.currentTimeMillis());
        mBuilder.addExtras(mapBundle);
        // Shares NOTIFICATION_ID with plain notifications, so either kind replaces the other.
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Holds the context and data until onPostExecute. doInBackground downloads strings[0] over
     * HttpURLConnection and decodes it. Any exception, including a malformed URL or an HTTP error,
     * yields null.
     */
    static class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

        NotificationData data;
        Context context;
        public ImageDownloader(Context context, NotificationData data) {
            this.data = data;
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap iconBitmap = null;
            HttpURLConnection connection = null;
            try {
                String imgUrl = strings[0];
                URL url = new URL(imgUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the response is not a decodable image.
                iconBitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is released in finally, whether the decode succeeded or not.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return iconBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            NotificationGenerator.showImageNotification(context, data,
                    bitmap);
        }
    }

    /**
     * Reads an int resource id from meta-data and decodes that resource. It returns null when the
     * context, the meta-data or a decodable resource is missing; any decode exception is
     * swallowed.
     */
    private static Bitmap getLargeIcon(Context context) {
        Bitmap largeIconBitmap = null;
        if(context!=null) {
            // Switching to the application context makes the lookup the same whichever context the
            // caller passed.
            context = context.getApplicationContext();
            try {
                PackageManager packageManager = context.getPackageManager();
                String pkgName = context.getPackageName();
                int flags = PackageManager.GET_META_DATA;
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, flags);
                if (appInfo != null) {
                    if(appInfo.metaData != null) {
                        try {
                            int largeIconId = appInfo.metaData.getInt(LARGE_ICON);
                            largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIconId);
                        }catch (Exception ex){

                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return  largeIconBitmap;
    }

    /**
     * Starts from R.drawable.ic_launcher and switches to the meta-data id only if that id resolves
     * to a drawable. A missing key reads as 0, getDrawable then throws, and the exception keeps
     * the default.
     */
    private static int getSmallIcon(Context context) {
        int smallIcon = R.drawable.ic_launcher;
        if(context!=null) {
            context = context.getApplicationContext();
            try {
                PackageManager packageManager = context.getPackageManager();
                String pkgName = context.getPackageName();
                int flags = PackageManager.GET_META_DATA;
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, flags);
                if (appInfo != null) {
                    if(appInfo.metaData != null) {
                        try {
                            int smallIconId = appInfo.metaData.getInt(SMALL_ICON);

                            if(context.getResources().getDrawable(smallIconId) != null){
                                smallIcon = smallIconId;
                            }
                        }catch (Exception ex){

                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return smallIcon;
    }

    /**
     * Tries the class named in meta-data first, then the class of the package's launch intent. It
     * returns null if both fail, and callers then build an Intent with no component.
     */
    private static Class<?> getLaunchActivity(Context context) {
        Class<?> launchActivity = null;
        if(context!=null) {
            try {
                // getActivityName can return "" or null. forName fails on both, and the broad
                // catch below covers the null case.
                launchActivity =  Class.forName(getActivityName(context));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception ex){
                ex.printStackTrace();
            }
            if(launchActivity == null){
                Intent launchActivityIntent =  context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // Fall back to the activity class named by the package's launch intent
                if (launchActivityIntent != null && launchActivityIntent.getComponent() != null) {
                    try {
                        launchActivity = Class.forName(launchActivityIntent.getComponent().getClassName());
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return  launchActivity;
    }

    /**
     * Returns "" when there is no context or meta-data. It returns null when the meta-data exists
     * but lacks the key, because Bundle.getString gives null for an absent key.
     */
    private static String getActivityName(Context context) {
        String activityName = "";
        if(context!=null) {
            context = context.getApplicationContext();
            try {
                PackageManager packageManager = context.getPackageManager();
                String pkgName = context.getPackageName();
                int flags = PackageManager.GET_META_DATA;
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, flags);
                if (appInfo != null) {
                    if(appInfo.metaData != null) {
                        try {
                            activityName = appInfo.metaData.getString(LAUNCH_ACTIVITY);
                        }catch (Exception ex){
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return  activityName;
    }

    private static String getApplicationName(Context context) {
        String applicationName = null;
        if (context != null) {
            context = context.getApplicationContext();
            try {
                PackageManager packageManager = context.getPackageManager();
                String pkgName = context.getPackageName();
                int flags = PackageManager.GET_META_DATA;
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, flags);
                if (appInfo != null) {
                    if (appInfo.metaData != null) {

                        applicationName = appInfo.metaData.getString(PUSH_APP_NAME);

                        if(applicationName==null || applicationName.isEmpty()) {
                            //Find AppName from res/value/strings
                            try {
                                applicationName = context.getResources().getString(appInfo.metaData.getInt(PUSH_APP_NAME));
                            } catch (Exception e) {

                            }
                        }

                        if(applicationName==null || applicationName.isEmpty()) {
                            applicationName = appInfo.metaData.getString(APP_NAME);
                            if (applicationName == null || applicationName.isEmpty()) {
                                try {
                                    applicationName = context.getResources().getString(appInfo.metaData.getInt(APP_NAME));
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }

                if(applicationName==null || applicationName.isEmpty()) {
                    // Flags 0 suffice here because the label does not need meta-data.
                    ApplicationInfo application = packageManager.getApplicationInfo(pkgName, 0);
                    applicationName = packageManager.getApplicationLabel(application).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return applicationName;
    }

    private static String getPushGroupName(Context context, String groupId) {
        // For example, app name "Game" and group "12" give "Game12_PUSH". Child and summary both
        // call this, so their keys always match.
        return getApplicationName(context) + groupId + "_PUSH";
    }

    /**
     * Per-group cache entry holding the summary builder and the next id; it lives in
     * groupedNotificationMap.
     */
    private static class GroupedNotification {

        private String groupingId;
        private NotificationCompat.Builder builder;
        private int nextIdAvailable;

        public GroupedNotification(String groupId) {
            try {
                // "12" gives 13. A non-numeric id is logged and leaves the field at 0.
                nextIdAvailable = Integer.parseInt(groupId) + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setNextIdAvailable(int id) { nextIdAvailable = id; }

        public int getNextIdAvailable() { return nextIdAvailable; }

        public void setNotificationCompatBuilder(NotificationCompat.Builder builder) {
            this.builder = builder;
        }

        public NotificationCompat.Builder getNotificationCompatBuilder() {
            return builder;
        }
    }

    /**
     * Wraps registration with a flag so that unregistering when not registered does nothing. The
     * concrete onReceive comes from the anonymous subclass above.
     */
    public abstract static class DeleteNotificationReceiver extends BroadcastReceiver {

        public boolean isRegistered = false;

        public Intent registerReceiver(Context context, IntentFilter filter) {
            // The flag is set before the call, so a registration that throws still leaves it true.
            isRegistered = true;
            return  context.registerReceiver(this, filter);
        }

        /**
         * Returns true only when unregistering succeeded. An exception is swallowed and leaves the
         * receiver still marked registered.
         */
        public boolean unregisterReceiver(Context context) {
            boolean status = false;
            if (isRegistered) {
                try {
                    context.unregisterReceiver(this);
                    status = true;
                    isRegistered = false;
                } catch (Exception ex) {
                }
            }
            return status;
        }

        public abstract void onReceive(Context context, Intent intent);
    }

    //On destroy we have to unregister receiver
    public void onDestroy(){
        // Unregisters using PluginWrapper's context, while registration used the application
        // context.
        if(receiver!=null){
            receiver.unregisterReceiver(PluginWrapper.getContext());
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onCreate() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Reports false for every result; none of the code shown starts an activity for a result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }
}
