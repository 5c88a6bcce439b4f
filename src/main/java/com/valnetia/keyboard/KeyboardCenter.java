package com.valnetia.keyboard;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
* Link code between different apps that release notification
* of virtual keyboard state changes.
*
* Currently available since Apis level 10 and earlier require patches to
* view trees to notify of layout changes.  Keyboard state changes are also
* not passed along for different emulators (Panning vs Resizing complicates this).
*
* NOTE: This class requires that the AndroidManifest.XML for the application is set to
*
* <activity
*           android:name=".MainActivity"
*           android:label="@string/app_name"
*           android:windowSoftInputMode="adjustPan | adjustResize">
*   ...
* </activity>
*
* This will allow the application to hook over the keyboard (which often times it
* is already intercepting).
*
*/
public class KeyboardCenter {

    /* Singleton management */
    private static KeyboardCenter singleton;

    /**
     * Created on the first call. This check is not synchronized.
     */
    public static KeyboardCenter mainCenter() {
        if (singleton == null) {
            singleton = new KeyboardCenter();
        }
        return singleton;
    }

    /* Callbacks */
    private ArrayList<KeyboardStateCallback> callbacks;

    /* Some basic state checks */
    private int currentHeight;
    private boolean showing;

    /* Constructor */
    private KeyboardCenter() {
        callbacks = new ArrayList<KeyboardStateCallback>();
        currentHeight = 0;
        showing = false;
    }

    /**
     * Add a listener to view groups (particularly the Root of the window) in
     * order to receive notification from the keyboard listeners
     * @param in
     */
    public void addStateChecker(Activity in) {
        // The listener view goes in at index 0 under the content root. Each call adds another
        // listener, so calling this twice for one activity reports every layout twice.
        ViewGroup root = (ViewGroup)in.findViewById(android.R.id.content);

        root.addView(new KeyboardCenterListener(in.getApplicationContext()), 0);
    }

    /**
     * Add a state checker and register the callback in one method.
     * @param in
     * @param callback
     */
    public void addStateCheckerAndRegister(Activity in, KeyboardStateCallback callback) {
        addStateChecker(in);
        registerForKeyboardState(callback);
    }

    /**
     * Register to receive notification for the keyboard state
     *
     * @param callback - The callback to trigger for keyboard notifications of state changes
     */
    public void registerForKeyboardState(KeyboardStateCallback callback) {
        // Duplicates are allowed. A callback registered twice is called twice, and one remove
        // drops only one copy.
        callbacks.add(callback);
    }

    public void deregisterForKeyboardState(KeyboardStateCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The view classes call this to notify of state changes and will receive
     * triggers on all of the keyboard callbacks under normal conditions
     *
     * @param in      - The view that is notifying the KeyboardCenter
     * @param showing - The state of the Keyboard (open or shut)
     * @param height  - The height that the view is obscuring
     * @param change  - The height of the view that remains
     */
    public void notifyCenter(KeyboardCenterListener in, boolean showing, int height, int change) {
        // Only a change in height is reported. Because the first call starts from 0, an initial
        // height of 0 is never sent on.
        if (currentHeight == height) {
            return;
        }

        currentHeight = height;
        this.showing = showing;
        synchronized (callbacks) {
            for (KeyboardStateCallback callback : callbacks) {
                callback.keyboardStateChanged(showing, currentHeight, change);
            }
        }
    }

    /** Checks if the keyboard is currently showing **/
    public boolean keyboardShowing() {
        // Reflects the last notification that changed the height.
        return showing;
    }

    /** Fetches the height of the virtual keyboard if known **/
    public int keyboardHeight() {
        return currentHeight;
    }

}
