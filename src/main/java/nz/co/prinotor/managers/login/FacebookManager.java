/*
 * Keeps one shared Facebook session for the app through the Facebook Session API. setupSession
 * must run first: it stores the activity and status callback in static fields, restores or creates
 * the active session and attaches the callback. openSession then starts login with the fixed
 * permission list, either on the active session or on a fresh one. removeCallback and saveSession
 * act on whichever session is active when they are called.
 */
package nz.co.prinotor.managers.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

import nz.co.prinotor.managers.MyLocationManager;

public class FacebookManager {

    // Activity related stuff
    private static Activity storedActivity;

    // Callback for session state changes
    private static Session.StatusCallback storedCallback;

    private static MyLocationManager storedLocationManager;

    // Set the permissions necessary for Facebook
    private static List<String> facebookPermissions = Arrays.asList("public_profile", "user_birthday", "email", "user_location", "user_hometown", "user_work_history");

    /**
     * Each call overwrites the stored activity and callback, so later openSession calls use the
     * most recent ones.
     */
    public static void setupSession(Bundle savedInstanceState, Activity activity, Session.StatusCallback call, MyLocationManager mlm) {
        storedActivity = activity;
        storedCallback = call;
        storedLocationManager = mlm;

        Session session = Session.getActiveSession();

        // An existing active session is kept as is; only when none exists is one restored from the
        // saved state, or else created new.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, call, savedInstanceState);
            }
            if (session == null) {
                session = new Session(activity);
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token was found, so the session is opened
            // straight away with that token.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(call));
            }
        }

        // This runs on every path, so the callback is attached even when an active session already
        // existed.
        Session.getActiveSession().addCallback(call);
    }

    /**
     * Generates the overall log in process to facebook
     */
    public static void openSession(Fragment fragment) {
        // This needs an active session, which setupSession provides; without one, the isOpened
        // call below throws NullPointerException.
        Session session = Session.getActiveSession();

        // If session is neither opened nor closed
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(fragment).setPermissions(facebookPermissions).setCallback(storedCallback));
        } else {
            // An opened or closed session is not opened again, so a new session is built on the
            // stored activity and made active before login starts.
            Session.Builder b = new Session.Builder(storedActivity);
            Session s = b.build();

            Session.OpenRequest or = new Session.OpenRequest(fragment);
            or.setPermissions(facebookPermissions);

            Session.setActiveSession(s);
            or.setCallback(storedCallback);
            s.openForRead(or);
        }
    }

    /**
     * Removes the callback from the current Facebook session
     */
    public static void removeCallback() {
        Session session = Session.getActiveSession();
        session.removeCallback(storedCallback);
    }

    /**
     * Saves the current Facebook session into the given bundle
     */
    public static void saveSession(Bundle outState) {
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }
}
