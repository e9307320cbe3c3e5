package org.cocos2dx.plugin;

/**
 * Hands the push token to the game.
 */
public class GCMHelper {

    //callback to send data back to c++
    static public native void OnTokenReceived(String token);
}
