/*
 * Checks that, once AppActivity has started, each connectivity broadcast reaches the game through
 * NetworkChangedReceiver's native networkChanged call, carrying the current availability and
 * network type name. Two broadcasts are sent, first with Wi-Fi active and then with no network,
 * and the recorded calls are read in order.
 */
package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import host.GameCallbacks;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Alone in its class: Helper registers the receiver once, with the first activity's context. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangedReceiverTest {

    @Test
    public void gameIsToldOfEachConnectivityChange() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so the availability check can report true for the
        // Wi-Fi network.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.buildActivity(AppActivity.class).setup();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // Sent through the application, which reaches the receiver registered when the activity
        // started.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it must be idled before the recorded
        // call is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 assumes no networkChanged call was recorded before this first broadcast.
        assertArrayEquals(new Object[]{true, "WIFI"}, GameCallbacks.valuesOf("networkChanged").get(0));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With no active network the game is told (false, "NA").
        assertArrayEquals(new Object[]{false, "NA"}, GameCallbacks.valuesOf("networkChanged").get(1));
    }
}
