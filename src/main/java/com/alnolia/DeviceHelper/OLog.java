/*
 * Sends log messages to Android logcat and, when turned on, appends them to a text file. Each
 * OLOG_x level method prints to logcat only when its bit is set in ENABLE_LOGGING and the message
 * is non-empty. It then hands the message to writeLog, which writes only after setFileWrite(true).
 * The one-argument forms use a tag read once from Helper.getApplicationName() when the class
 * initializes. Timestamps and the file name come from two native methods, and the file name is
 * cached after the first write.
 */
package com.alnolia.DeviceHelper;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class OLog {
    // Logging Variable
    public static final int ENABLE_NONE_LOGGING  = 0x00000020;
    /**
     * Each level has its own bit, so levels can be combined into ENABLE_LOGGING with |.
     */
    public static final int ENABLE_ERROR_LOGGING  = 0x00000001;
    public static final int ENABLE_WARNING_LOGGING  = 0x00000002;
    public static final int ENABLE_DEBUG_LOGGING  = 0x00000004;
    public static final int ENABLE_VERBOSE_LOGGING  = 0x00000008;
    public static final int ENABLE_INFO_LOGGING  = 0x00000010;
    /**
     * With the mask at 0x20, every PRINT_ flag below is false, e.g. 0x20 & 0x01 = 0 and 0x20 &
     * 0x10 = 0, so no level reaches logcat.
     */
    public static final int ENABLE_LOGGING  = ENABLE_NONE_LOGGING;

    private static final boolean PRINT_ERROR_LOG = (ENABLE_LOGGING & ENABLE_ERROR_LOGGING) != 0;
    private static final boolean PRINT_WARNING_LOG = (ENABLE_LOGGING & ENABLE_WARNING_LOGGING) != 0;
    private static final boolean PRINT_DEBUG_LOG = (ENABLE_LOGGING & ENABLE_DEBUG_LOGGING) != 0;
    private static final boolean PRINT_VERBOSE_LOG = (ENABLE_LOGGING & ENABLE_VERBOSE_LOGGING) != 0;
    private static final boolean PRINT_INFO_LOG = (ENABLE_LOGGING & ENABLE_INFO_LOGGING) != 0;

    private static final String DEFAULT_TAG  = Helper.getApplicationName();

    public static void OLOG_D(String logStr) { OLOG_D(DEFAULT_TAG, logStr); }

    public static void OLOG_I(String logStr) { OLOG_I(DEFAULT_TAG, logStr); }

    public static void OLOG_V(String logStr) { OLOG_V(DEFAULT_TAG, logStr); }

    public static void OLOG_E(String logStr) { OLOG_E(DEFAULT_TAG, logStr); }

    public static void OLOG_W(String logStr) { OLOG_W(DEFAULT_TAG, logStr); }

    public static void OLOG_D(String TAG, String logStr) {
        if (PRINT_DEBUG_LOG) {
            if (verifyStringNotNullAndEmpty(logStr)) {
                Log.println(Log.DEBUG, TAG, logStr);
            }
        }
        // The file write ignores both the level flag and the empty check, so empty messages are
        // still written, and string concatenation turns a null message into the text "null".
        writeLog(TAG, logStr);
    }

    public static void OLOG_I(String TAG, String logStr) {
        if (PRINT_INFO_LOG) {
            if (verifyStringNotNullAndEmpty(logStr)) {
                Log.println(Log.INFO, TAG, logStr);
            }
        }
        writeLog(TAG, logStr);
    }

    public static void OLOG_V(String TAG, String logStr) {
        if (PRINT_VERBOSE_LOG) {
            if (verifyStringNotNullAndEmpty(logStr)) {
                Log.println(Log.VERBOSE, TAG, logStr);
            }
        }
        writeLog(TAG, logStr);
    }

    public static void OLOG_E(String TAG, String logStr) {
        if (PRINT_ERROR_LOG) {
            if (verifyStringNotNullAndEmpty(logStr)) {
                Log.println(Log.ERROR, TAG, logStr);
            }
        }
        writeLog(TAG, logStr);
    }

    public static void OLOG_W(String TAG, String logStr) {
        if (PRINT_WARNING_LOG) {
            if (verifyStringNotNullAndEmpty(logStr)) {
                Log.println(Log.WARN, TAG, logStr);
            }
        }
        writeLog(TAG, logStr);
    }

    public static boolean verifyStringNotNullAndEmpty(String str) {
        // Whitespace-only strings such as " " pass, because only the length is checked.
        return str != null && str.length() > 0;
    }

    /*Structure to write dev logs in file*/

    private static void writeLog(String TAG, String logStr) {
        if (shouldWriteLog) {
            OLog logPrinter = new OLog();
            String logStatement = logPrinter.getTimeStamp() + "\t" + TAG + "\t" + logStr + "\n";
            // The file name is fetched once, on the first write, and reused afterwards. An
            // instance is created because both native methods are non-static.
            if (logFileName.isEmpty()) {
                logFileName = logPrinter.getLogFileName();
            }
            PrintWriter pWriter = null;
            try {

                // Opens in append mode, so each call adds one line of timestamp, tag and message
                // separated by tabs. If the file cannot be opened, the stack trace is printed and
                // that line is lost.
                pWriter = new PrintWriter(new FileOutputStream(logFileName, true));
                pWriter.write(logStatement);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Flushing and closing in finally releases the file even when the write fails.
                if (pWriter != null) {
                    pWriter.flush();
                    pWriter.close();
                }
            }
        }
    }

    public native String getTimeStamp();

    public native String getLogFileName();

    /**
     * Off by default; file logging starts only after setFileWrite(true).
     */
    private static boolean shouldWriteLog = false;

    /**
     * Empty means the native file name has not been fetched yet.
     */
    private static String logFileName = "";

    public static void setFileWrite(boolean enabled) {
        shouldWriteLog = enabled;
    }

}
