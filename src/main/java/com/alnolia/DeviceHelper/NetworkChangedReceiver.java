package com.alnolia.DeviceHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by Helper for connectivity changes; tells the game the new network state.
 */
public class NetworkChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Availability and type are read again on each broadcast; with no active network the game
        // gets false and "NA".
        networkChanged(Helper.isNetworkAvailable(context), Helper.getNetworkType());
    }

    //callback to send data back to c++
    static public native void networkChanged(boolean isAvailable, String networkType);
}
