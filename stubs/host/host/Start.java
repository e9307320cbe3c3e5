/*
 * The start: launches the game's activity under Robolectric, as Android would, with the deep link
 * given by -Dlink when there is one, and waits for the background work it starts. What the game
 * receives is printed by GameCallbacks.
 */
package host;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            intent.setData(Uri.parse(link));
        }
        Robolectric.buildActivity(AppActivity.class, intent).setup();
        GameCallbacks.await("advertisingIdReceived");
    }
}
