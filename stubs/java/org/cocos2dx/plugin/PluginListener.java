/*
 * Stand-in for cocos2d-x's plugin framework: the activity events that PluginWrapper hands on to
 * each plug-in.
 */
package org.cocos2dx.plugin;

import android.content.Intent;

public interface PluginListener {
    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    boolean onActivityResult(int requestCode, int resultCode, Intent intent);
}
