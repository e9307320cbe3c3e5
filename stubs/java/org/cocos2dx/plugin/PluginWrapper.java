/*
 * Stand-in for cocos2d-x's plugin framework: keeps the activity context that the start gives it,
 * runs work on the main thread and hands the activity's permission results and destruction on to
 * every listener.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike cocos2d-x, no resume, pause or activity results reach listeners here.
 */
public class PluginWrapper {
    private static Context context_;
    private static final List<PluginListener> listeners_ = new ArrayList<PluginListener>();

    public static void init(Context context) {
        context_ = context;
    }

    public static Context getContext() {
        return context_;
    }

    public static void addListener(PluginListener listener) {
        listeners_.add(listener);
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener listener : listeners_) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void onDestroy() {
        for (PluginListener listener : listeners_) {
            listener.onDestroy();
        }
    }
}
