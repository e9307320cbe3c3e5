/*
 * Tests NumberFormatter's static helpers. They check Indian-style grouping with and without the
 * rupee sign and lakh and crore abbreviations of whole-number strings and ints. They also check
 * that non-whole input is rejected and what isValidEmail does. Formatting depends on setLocale
 * being called with the application first.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatterTest {

    @Test
    public void formatsAmountsInRupeesLakhsAndCrores() {
        // Must come before any formatting call, since the expected output assumes the locale this
        // call sets up.
        NumberFormatter.setLocale(RuntimeEnvironment.getApplication());
        assertEquals("₹12,345", NumberFormatter.formatNumber("12345"));
        assertEquals("12,345", NumberFormatter.formatNumberWithoutCurrency("12345"));
        assertEquals("₹1,000", NumberFormatter.getFormattedNumberWithCurrency(1000));
        assertEquals("1,000", NumberFormatter.getFormattedNumberWithoutCurrency(1000));

        // 12345678 / 10,000,000 = 1.2345678, shown with two decimals as "1.23Cr".
        assertEquals("₹1.23Cr", NumberFormatter.getNumInLakhOrCrore("12345678"));
        // 250000 / 100,000 = 2.5, shown as "2.5L" with no trailing zero.
        assertEquals("₹2.5L", NumberFormatter.getNumInLakhOrCrore("250000"));
        // Below 100,000 the value is not abbreviated and is only grouped, giving "99,999".
        assertEquals("₹99,999", NumberFormatter.getNumInLakhOrCrore("99999"));
        assertEquals("1.23Cr", NumberFormatter.getNumInLakhOrCroreWithoutCurrencyCode("12345678"));
        assertEquals("2.5L", NumberFormatter.getNumInLakhOrCroreWithoutCurrencyCode("250000"));
        assertEquals("99,999", NumberFormatter.getNumInLakhOrCroreWithoutCurrencyCode("99999"));
        assertEquals("₹1.23Cr", NumberFormatter.getNumInCrore(12345678));
        // A value under a crore falls back to the grouped currency form.
        assertEquals("₹54,321", NumberFormatter.getNumInCrore(54321));
    }

    @Test
    public void rejectsWhatIsNotAWholeAmount() {
        // A decimal string is not a whole amount, and the parse throws.
        assertThrows(NumberFormatException.class, () -> NumberFormatter.formatNumber("12.5"));
        // An empty string also throws instead of returning an empty result.
        assertThrows(NumberFormatException.class, () -> NumberFormatter.getNumInLakhOrCrore(""));
    }

    @Test
    public void checksEmailAddresses() {
        assertTrue(NumberFormatter.isValidEmail("player@example.com"));
        assertFalse(NumberFormatter.isValidEmail("player@"));
        assertFalse(NumberFormatter.isValidEmail(""));
        // Null returns false rather than throwing.
        assertFalse(NumberFormatter.isValidEmail(null));
    }
}
