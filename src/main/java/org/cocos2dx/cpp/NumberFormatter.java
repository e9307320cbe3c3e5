/*
 * Turns whole numbers, mostly given as decimal strings, into display text for an Indian-English
 * locale. The output is a grouped figure with or without a currency symbol, or a short lakh ("L")
 * or crore ("Cr") form for large values. Every currency lookup and plain format goes through
 * getLocale, which creates en-IN on first use, so callers need no set-up order; setLocale only
 * does that creation early. A "Rs." symbol from the lookup is swapped for the rupee sign, and "$"
 * stays when the lookup throws. The email check is a separate helper.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class NumberFormatter {
    /**
     * Shared by every method here; the only value this class ever assigns is en-IN, so once set it
     * acts as a constant.
     */
    private static Locale LOCALE;

    /**
     * Language codes; of these, this class uses only ENGLISH_INITIAL, as the language of its
     * locale.
     */
    public static final String HINDI_INITIAL = "hi";
    public static final String ENGLISH_INITIAL = "en";
    public static final String GUJRATI_INITIAL = "gu";
    public static final String MARATHI_INITIAL = "ma";
    public static final String RUPEE_SYMBOL = "₹";

    /**
     * The string is parsed as a long first, so null, blank, decimal or out-of-range input throws
     * NumberFormatException before any formatting happens.
     */
    public static String formatNumber(String number) {
        return NumberFormatter.getFormattedNumberWithCurrency(Long.valueOf(number));
    }

    public static String formatNumberWithoutCurrency(String number) {
        return NumberFormatter.getFormattedNumberWithoutCurrency(Long.valueOf(number));
    }

    /**
     * The context is not read; the call only creates the en-IN locale if none exists yet, which
     * getLocale would otherwise do on demand.
     */
    public static void setLocale(Context context) {
        if (LOCALE == null) {
            LOCALE = new Locale(ENGLISH_INITIAL, "IN");
        }
    }

    private static Locale getLocale() {
        if (LOCALE == null) {
            LOCALE = new Locale(ENGLISH_INITIAL, "IN");
        }

        return LOCALE;
    }

    /**
     * Null or empty text is rejected at once; otherwise the whole sequence, not just part of it,
     * must match Android's email pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Picks the unit by digit count: more than 7 digits gives crores, 6 or 7 digits gives lakhs,
     * and anything else gives the full grouped number. For example, "12345678" has 8 digits, and
     * 12345678 / 10,000,000 = 1.2345678, shown as the symbol plus "1.23Cr". "250000" gives 2.5 and
     * so "2.5L". Zero and negative values count as 0 digits and take the plain branch.
     */
    public static String getNumInLakhOrCrore(String number) {
        Long num = Long.valueOf(number);
        int cnt = countDigits(num);
        String currency = "$";
        try {
            currency = Currency.getInstance(getLocale()).getSymbol();
            if (currency.equalsIgnoreCase("Rs.")) {
                currency = NumberFormatter.RUPEE_SYMBOL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The abbreviated forms use the device's default locale for their decimals, while the
        // plain branch uses getLocale, so the separators can differ between branches.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        if (cnt > 7) {
            // The division is done in float, so only about seven significant digits survive before
            // rounding to two decimals.
            return currency + numberFormat.format((float) num / 10000000.0f) + "Cr";
        } else if (cnt > 5) {
            return currency + numberFormat.format((float) num / 100000.0f) + "L";
        } else {
            NumberFormat format = NumberFormat.getNumberInstance(getLocale());
            format.setMaximumFractionDigits(0);
            return currency + format.format(num);
        }
    }

    /**
     * Uses the same digit-count thresholds as getNumInLakhOrCrore but returns no symbol: "250000"
     * gives "2.5L", and "99999" gives the grouped figure alone.
     */
    public static String getNumInLakhOrCroreWithoutCurrencyCode(String number) {
        Long num = Long.valueOf(number);
        int cnt = countDigits(num);
        String currency = "$";
        try {
            currency = Currency.getInstance(getLocale()).getSymbol();
            if (currency.equalsIgnoreCase("Rs.")) {
                currency = NumberFormatter.RUPEE_SYMBOL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        if (cnt > 7) {
            return numberFormat.format((float) num / 10000000.0f) + "Cr";
        } else if (cnt > 5) {
            return numberFormat.format((float) num / 100000.0f) + "L";
        } else {
            NumberFormat format = NumberFormat.getNumberInstance(getLocale());
            format.setMaximumFractionDigits(0);
            return format.format(num);
        }
    }

    /**
     * Only the crore abbreviation applies here. 12345678 becomes the symbol plus "1.23Cr", while
     * 9999999, any smaller value, zero or a negative value is printed in full with grouping and no
     * decimals.
     */
    public static String getNumInCrore(long number) {
        int cnt = countDigits(number);
        String currency = "$";
        try {
            currency = Currency.getInstance(getLocale()).getSymbol();
            if (currency.equalsIgnoreCase("Rs.")) {
                currency = NumberFormatter.RUPEE_SYMBOL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        if (cnt > 7) {
            return currency + numberFormat.format((float) number / 10000000.0f) + "Cr";
        }
        NumberFormat format = NumberFormat.getNumberInstance(getLocale());
        format.setMaximumFractionDigits(0);
        return currency + format.format(number);
    }

    /**
     * If the inner format call throws, only the symbol is returned. If an earlier step throws, the
     * result is the symbol known so far followed by the raw digits; when the lookup itself failed
     * that gives "$1500".
     */
    public static String getFormattedNumberWithCurrency(long number) {
        String currency = "$";
        try {
            currency = Currency.getInstance(getLocale()).getSymbol();
            if (currency.equalsIgnoreCase("Rs.")) {
                currency = NumberFormatter.RUPEE_SYMBOL;
            }
            NumberFormat format = NumberFormat.getNumberInstance(getLocale());
            format.setMaximumFractionDigits(0);
            String formattedPrice = "";
            try {
                formattedPrice = format.format(number);
            } catch (Exception e) {
                Log.e("DevTag", e.getMessage());
            }
            return currency + formattedPrice;
        } catch (Exception e2) {
            Log.e("DevTag", e2.getMessage());
            e2.printStackTrace();
        }
        return currency + number;
    }

    /**
     * Looks up the currency symbol but returns only the grouped number. The result is empty if
     * formatting throws, and is the plain digits, e.g. "1500", if an earlier step throws.
     */
    public static String getFormattedNumberWithoutCurrency(long number) {
        String formattedPrice = "";
        try {
            String currency = Currency.getInstance(getLocale()).getSymbol();
            if (currency.equalsIgnoreCase("Rs.")) {
                currency = NumberFormatter.RUPEE_SYMBOL;
            }
            NumberFormat format = NumberFormat.getNumberInstance(getLocale());
            format.setMaximumFractionDigits(0);
            try {
                formattedPrice = format.format(number);
            } catch (Exception e) {
                Log.e("DevTag", e.getMessage());
            }
            return formattedPrice;
        } catch (Exception e2) {
            Log.e("DevTag", e2.getMessage());
            e2.printStackTrace();
        }
        return "" + number;
    }


    /**
     * Counts decimal digits by repeated division by 10, so 1000 gives 4. Zero and negative input
     * give 0 because the loop never runs.
     */
    private static int countDigits(long y) {
        int cnt = 0;
        while (y > 0) {
            cnt++;
            y = y / 10;
        }
        return cnt;
    }
}
