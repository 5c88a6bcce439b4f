/*
 * Receives the changed class once per published ChangeManager batch.
 */
package com.valnetia.appdatabase.fetch.change;

public interface ClassChangeCallback {
	public void onClassChanged(Class<?> clazz);
}
