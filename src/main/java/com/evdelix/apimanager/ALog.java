package com.evdelix.apimanager;

import android.util.Log;

/**
 * API Logging class. Log Messages using the ALog to prevent clogging up the logcat in release builds.
 * Override the public static Enabled value to enable / disable.
 */
public class ALog {
    public static boolean Enabled = true;
    private static final String TAG = "APIManager";

    /**
     * Enabled is one static switch, so turning it off silences every ALog caller in the process;
     * Log.e messages are dropped too.
     */
    public static void d(Object... toLog) {
        if (Enabled) Log.d(TAG, combineObjectsToString(toLog));
    }

    public static void e(Object... toLog) {
        if (Enabled) Log.e(TAG, combineObjectsToString(toLog));
    }

    // Used to combine multiple log objects meaning we don't have to explicitly tell the
    // builder to add spaces etc.
    private static String combineObjectsToString(Object... objectsToLog) {
        // Every item is followed by a space, so ("a", 1) logs "a 1 " with a trailing space. A null
        // item prints as "[null]".
        if (objectsToLog == null) return "null";
        StringBuilder finalString = new StringBuilder();

        for (Object objectToLog : objectsToLog) {
            if (objectToLog != null)
                finalString.append(objectToLog.toString());
            else finalString.append("[null]");
            finalString.append(" ");
        }

        return finalString.toString();
    }
}
