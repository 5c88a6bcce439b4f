package nz.co.prinotor.utils;

import android.util.Log;

/*
* Centralised logging utility for warnings and verbose debug info (i.e. network url calls etc); each level can be switched off.
* */


public class Logger {

    /**
     * These are public mutable flags. Setting one to false silences that level app-wide.
     */
    public static boolean WARN = true;
    public static boolean DEBUG = true;

    public static void Logw(String TAG, String msg) {
        if (WARN)
            Log.w(TAG, msg);
    }

    public static void Logv(String TAG, String msg) {
        if (DEBUG)
            Log.v(TAG, msg);
    }
}
