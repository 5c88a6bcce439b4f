/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm).
 * The push delivery service can't be had here: register makes the registration id on the device,
 * and pushes arrive as the com.google.android.c2dm.intent.RECEIVE broadcast, which whoever stands
 * in for the service (a test, the stub server's driver) sends to the app.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	/** Action of a delivered push. */
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/** Extra of a delivered push naming its type; a push without it is a regular message. */
	public static final String EXTRA_MESSAGE_TYPE = "message_type";

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String PREFS = "gcm_stand_in";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns this install's registration id for the given senders: a random id made on the
	 * first call and kept in the app's preferences, so later calls give the same one.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		// The id is keyed by the sender ids joined in the given order, so ("a","b") and ("b","a")
		// get different ids; the library gets its id from the GCM service over the network
		// instead.
		String key = "regId." + TextUtils.join(",", senderIds);
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String regId = prefs.getString(key, null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString(key, regId).commit();
		}
		return regId;
	}

	/**
	 * The type of a delivered push, or null when the intent is not one.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
