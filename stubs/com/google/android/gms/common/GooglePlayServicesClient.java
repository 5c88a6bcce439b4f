/*
 * Stand-in for Google Play services' GooglePlayServicesClient (com.google.android.gms.common).
 * Play services is a program on the device that isn't here; see LocationClient.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client of a device service that connects asynchronously and reports through the two
 * listener interfaces below.
 */
public interface GooglePlayServicesClient {

	void connect();

	void disconnect();

	boolean isConnected();

	interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}
}
