package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.alnolia.DeviceHelper.Helper;

import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.R;

/**
 * The game's activity: gives the plug-ins its context and events, creates the default
 * notification channel, and gives each intent it is started with to the deep-link parser.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the intent is parsed, so the plug-ins already hold this activity as their
        // context.
        PluginWrapper.init(this);
        // Pushes without a channel of their own are shown on the default channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists on a later launch does not reset what the
            // user changed in its settings.
            NotificationChannel channel = new NotificationChannel("notifications",
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Helper.ParseIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one, not the launch intent.
        setIntent(intent);
        Helper.ParseIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so plug-in permission requests, such as the device id prompt, get their
        // answers.
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Plug-ins are torn down before the activity's own teardown.
        PluginWrapper.onDestroy();
        super.onDestroy();
    }
}
