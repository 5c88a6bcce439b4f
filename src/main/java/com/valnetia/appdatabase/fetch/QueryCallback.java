/*
 * Receives a result list; runAsyncQueryWithPredicate takes one but always throws.
 */
package com.valnetia.appdatabase.fetch;

import com.valnetia.appdatabase.managed.ManagedObject;

import java.util.List;

public interface QueryCallback<T extends ManagedObject> {
	public void onResult(List<T> queryResults);
}
