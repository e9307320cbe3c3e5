/*
 * Checks Helper's currency and short-number formatting for a US network: the country is set on the
 * telephony shadow, then the activity is started so Helper reads it.
 */
package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device on a US network: Helper's locale, set once when the game starts, is en_US. */
@RunWith(RobolectricTestRunner.class)
public class HelperOutsideIndiaTest {

    @Test
    public void shortAmountsUseMillionsAndBillionsFromTheirThresholds() {
        // This must come before the activity is built; set afterwards, it would not change the
        // formatting.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setNetworkCountryIso("us");
        Robolectric.buildActivity(AppActivity.class).setup();

        assertEquals("$", Helper.getCurrencySymbol());
        assertEquals("USD", Helper.getCurrencyCode());
        // Just under a million the amount is only grouped with commas; from exactly 1000000 it
        // becomes 1m, 2500000 gives 2.5m with one decimal, and 1000000000 moves to the b unit.
        assertEquals("999,999", Helper.getNumberInShort("999999"));
        assertEquals("1m", Helper.getNumberInShort("1000000"));
        assertEquals("2.5m", Helper.getNumberInShort("2500000"));
        assertEquals("1b", Helper.getNumberInShort("1000000000"));
    }
}
