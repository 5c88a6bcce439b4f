/*
 * Stand-in for the Facebook SDK's Session (com.facebook, SDK 3.x session API).
 * Facebook sign-in can't be had here. openForRead signs in with the access token given by the
 * Java system property prinotor.facebook.token; without it the sign-in fails and the session
 * closes with an exception. Nothing is cached between runs of the app.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	/** System property holding the access token that a sign-in gets. */
	public static final String TOKEN_PROPERTY = "prinotor.facebook.token";

	private static final String TAG = "Session";
	private static final String KEY_STATE = "com.facebook.Session.state";
	private static final String KEY_TOKEN = "com.facebook.Session.token";

	private static Session activeSession;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	/**
	 * The context is ignored: the SDK's Session reads a cached token through it and may start as
	 * CREATED_TOKEN_LOADED, while this one always starts as CREATED.
	 */
	public Session(Context context) {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Puts the session's state and token into the bundle, for restoreSession.
	 */
	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(KEY_STATE, session.state.name());
			bundle.putString(KEY_TOKEN, session.accessToken);
		}
	}

	/**
	 * The session that saveSession put into the bundle, with the callback added, or null when the
	 * bundle holds none. A sign-in that was under way when saved did not finish, so that session
	 * comes back as created. The caching strategy is not used (there is no token cache).
	 */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(KEY_STATE) == null) {
			return null;
		}
		Session session = new Session(context);
		SessionState saved = SessionState.valueOf(bundle.getString(KEY_STATE));
		session.state = saved == SessionState.OPENING ? SessionState.CREATED : saved;
		session.accessToken = bundle.getString(KEY_TOKEN);
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	public synchronized boolean isClosed() {
		return state.isClosed();
	}

	/**
	 * The access token of an opened session, otherwise null.
	 */
	public synchronized String getAccessToken() {
		return state.isOpened() ? accessToken : null;
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Starts the sign-in: the session goes to OPENING at once, and later on the main thread to
	 * OPENED with the token of prinotor.facebook.token, or to CLOSED_LOGIN_FAILED with an
	 * exception when that property is not set. The request's callback is added to the session's.
	 * Only a created session can be opened.
	 */
	public void openForRead(OpenRequest request) {
		synchronized (this) {
			if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
				throw new UnsupportedOperationException("Session: a " + state + " session can't be opened");
			}
			if (request.callback != null) {
				addCallback(request.callback);
			}
		}
		Log.i(TAG, "sign-in for " + request.permissions);
		changeState(SessionState.OPENING, null);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String token = System.getProperty(TOKEN_PROPERTY);
				if (TextUtils.isEmpty(token)) {
					changeState(SessionState.CLOSED_LOGIN_FAILED,
							new Exception("Facebook sign-in failed: no access token"));
				} else {
					synchronized (Session.this) {
						accessToken = token;
					}
					changeState(SessionState.OPENED, null);
				}
			}
		});
	}

	/**
	 * The stand-in shows no sign-in screen of its own, so no activity result is the session's:
	 * returns false and leaves the session as it is.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Callbacks run at once on the calling thread, so openForRead's OPENING reaches them before it
	 * returns; the SDK posts state changes through a handler instead.
	 */
	private void changeState(SessionState newState, Exception exception) {
		List<StatusCallback> toCall;
		synchronized (this) {
			state = newState;
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : toCall) {
			callback.call(this, newState, exception);
		}
	}

	public interface StatusCallback {

		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * What a sign-in asks for and whom it tells.
	 */
	public static final class OpenRequest {

		private StatusCallback callback;
		private List<String> permissions = Collections.emptyList();

		/**
		 * The activity or fragment is dropped; the SDK's OpenRequest keeps it to start its login
		 * screen.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static final class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}
}
