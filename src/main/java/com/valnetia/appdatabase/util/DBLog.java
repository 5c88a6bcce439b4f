/*
 * Sends messages to android.util.Log under one fixed tag through debug, error and info methods,
 * each taking one value or several; several values are joined into one message, and error messages
 * get an "[ERROR]: " prefix.
 */
package com.valnetia.appdatabase.util;

import android.util.Log;

/**
 * Logging utility for easily allowing easy integration
 * with logging levels, disablings, etc.
 */
public class DBLog {

    public final String tag;

    public DBLog(String tag) {
        this.tag = tag;
    }

    public void d(Object ... val) {
        Log.d(tag, stringFromObjects(val));
    }

    public void d(Object val) {
        Log.d(tag, "" + val);
    }

    public void e(Object ... val) {
        Log.e(tag, "[ERROR]: " + stringFromObjects(val));
    }

    public void e(Object val) {
        Log.e(tag, "[ERROR]: " + val);
    }

    public void i(Object ... val) {
        Log.i(tag, stringFromObjects(val));
    }

    public void i(Object val) {
        Log.i(tag, "" + val);
    }

    /**
     * Each value, null included, is concatenated and followed by a space, so ("a", 1) gives "a 1 "
     * and no values give an empty message.
     */
    private static String stringFromObjects(Object ... d) {
        String val = "";
        for(Object ob : d) {
            val += ob + " ";
        }
        return val;
    }
}
