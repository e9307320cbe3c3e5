/*
 * Holds one push message as a set of text fields, a flag and a key/value map, each read and
 * written through an unchecked getter and setter, so a field nobody sets stays null, or false for
 * the flag.
 */
package org.cocos2dx.plugin;

import java.util.Map;

/**
 * One push message as FCMIntentService reads it and NotificationGenerator shows it.
 */
public class NotificationData {
    private String message;
    private String versionExtra;
    private String link;
    private String groupingId;
    /**
     * Priority is kept as free text; nothing here checks it or turns it into a number.
     */
    private String priority;
    private String title;
    private String imageUrl;
    /**
     * False until setIsBigStyleNotification is called; the getter takes the field's own name
     * instead of a get prefix.
     */
    private boolean isBigStyleNotification;
    private String payload;
    private String googleMessageId;
    private String soundUrl;
    /**
     * getMapData returns this same map object and setMapData stores the caller's map as given, so
     * a change made through either reference shows up for every later reader.
     */
    private Map<String, String> mapData;
    /**
     * Nothing here checks this id against the notification channels that exist, so a caller that
     * shows the message must handle an id with no matching channel.
     */
    private String channelId;

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public void setVersionExtra(String versionExtra) { this.versionExtra = versionExtra; }

    public String getLink() { return link; }

    public void setLink(String link) { this.link = link; }

    public String getGroupingId() { return groupingId; }

    public void setGroupingId(String groupingId) { this.groupingId = groupingId; }

    public String getPriority() { return priority; }

    public void setPriority(String priority) { this.priority = priority; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getImageUrl() { return imageUrl; }

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public boolean isBigStyleNotification() { return isBigStyleNotification; }

    public void setIsBigStyleNotification(boolean isBigStyleNotification) { this.isBigStyleNotification = isBigStyleNotification; }

    public String getPayload() { return payload; }

    public void setPayload(String payload) { this.payload = payload; }

    public String getGoogleMessageId() { return googleMessageId; }

    public void setGoogleMessageId(String googleMessageId) { this.googleMessageId = googleMessageId; }

    public String getSoundUrl() { return soundUrl; }

    public void setSoundUrl(String soundUrl) { this.soundUrl = soundUrl; }

    public Map<String, String> getMapData() { return mapData; }

    public void setMapData(Map<String, String> mapData) { this.mapData = mapData; }

    public String getChannelId() { return channelId; }

    public void setChannelId(String channelId) { this.channelId = channelId; }
}
