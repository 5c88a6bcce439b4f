/*
 * Receives the DatabaseFetch whose results a finished load has just replaced.
 */
package com.valnetia.appdatabase.fetch;

public interface DatabaseFetchListener {
	void databaseContentChanged(DatabaseFetch fetch);
}
