/*
 * Stand-in for the game's C++ side: Robolectric shadows of the project's native callbacks,
 * registered in robolectric.properties. Each prints one line with the callback's name and values
 * and records it, so that a test or the start can read what the game received.
 */
package host;

import com.alnolia.DeviceHelper.Helper;
import com.alnolia.DeviceHelper.NetworkChangedReceiver;

import org.cocos2dx.plugin.GCMHelper;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class GameCallbacks {
    /** One call the game received: the callback's name and its values. */
    public static class Call {
        public final String name;
        public final Object[] values;

        Call(String name, Object[] values) {
            this.name = name;
            this.values = values;
        }
    }

    public static final List<Call> received = new ArrayList<>();

    static synchronized void receive(String name, Object... values) {
        System.out.println("game <- " + name + Arrays.toString(values));
        received.add(new Call(name, values));
    }

    /** The values of each call by that name, oldest first. */
    public static synchronized List<Object[]> valuesOf(String name) {
        List<Object[]> calls = new ArrayList<>();
        for (Call call : received) {
            if (call.name.equals(name)) {
                calls.add(call.values);
            }
        }
        return calls;
    }

    /**
     * Runs the main thread's work, as Android would, while background work goes on, until done
     * or for ten seconds at most; tells whether it is done.
     */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.shadowMainLooper().idle();
        }
        return done.getAsBoolean();
    }

    /** Runs the main thread until a call by that name has arrived; gives each such call's values. */
    public static List<Object[]> await(String name) throws InterruptedException {
        runUntil(() -> !valuesOf(name).isEmpty());
        return valuesOf(name);
    }

    @Implements(Helper.class)
    public static class HelperCallbacks {
        @Implementation
        protected static void externalStorageImageCb(boolean state, String path) {
            receive("externalStorageImageCb", state, path);
        }

        @Implementation
        protected static void attributionTrack(String referral) {
            receive("attributionTrack", referral);
        }

        @Implementation
        protected static void deepIntegratedMessageRecieved(JSONObject extraParams) {
            receive("deepIntegratedMessageRecieved", extraParams);
        }

        @Implementation
        protected static void advertisingIdReceived(String advId) {
            receive("advertisingIdReceived", advId);
        }

        @Implementation
        protected static void deviceIdCb(boolean permission, String deviceId) {
            receive("deviceIdCb", permission, deviceId);
        }

        @Implementation
        protected static void onLocationUpdate(boolean permission, String lat, String lng) {
            receive("onLocationUpdate", permission, lat, lng);
        }
    }

    /** A BroadcastReceiver's shadow as well, as Robolectric delivers broadcasts through it. */
    @Implements(NetworkChangedReceiver.class)
    public static class NetworkCallbacks extends ShadowBroadcastReceiver {
        @Implementation
        protected static void networkChanged(boolean isAvailable, String networkType) {
            receive("networkChanged", isAvailable, networkType);
        }
    }

    @Implements(GCMHelper.class)
    public static class TokenCallbacks {
        @Implementation
        protected static void OnTokenReceived(String token) {
            receive("OnTokenReceived", token);
        }
    }
}
