/*
 * Stand-in for the Facebook SDK's SessionState (com.facebook, SDK 3.x session API).
 * Facebook sign-in can't be had here; see Session.
 */
package com.facebook;

public enum SessionState {
	/** New, without a token. */
	CREATED,
	/** New, with a token found in a cache; opens without asking the user. */
	CREATED_TOKEN_LOADED,
	/** Sign-in under way. */
	OPENING,
	/** Signed in; the session has an access token. */
	OPENED,
	/** Sign-in failed; the session can't be opened again. */
	CLOSED_LOGIN_FAILED,
	/** Closed after being opened. */
	CLOSED;

	/**
	 * The SDK also counts OPENED_TOKEN_UPDATED as opened; this enum has none.
	 */
	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
