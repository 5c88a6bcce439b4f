/*
 * Listens for local broadcasts tied to a FetchTask's managed class and forwards each one to that
 * task's onContentChanged. The task is held only weakly, so the receiver does not keep it alive.
 * Registration happens in the constructor, and a null task leaves the receiver unregistered and
 * inert.
 */
package com.valnetia.appdatabase.fetch.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class DatabaseChangeReceiver extends BroadcastReceiver{

	private WeakReference<FetchTask> fetchTaskWeakReference;
	private static final String TAG = DatabaseChangeReceiver.class.getSimpleName();

	public DatabaseChangeReceiver(FetchTask fetchTask) {
		if (fetchTask != null) {
			setFetchTask(fetchTask);
			// The action is the fixed prefix plus the class's simple name, so same-named classes
			// in different packages share one action.
			IntentFilter intentFilter = new IntentFilter("com.valnetia.database_changed." + fetchTask.getManagedClass().getSimpleName());
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(fetchTask.getContext());
			localBroadcastManager.registerReceiver(this, intentFilter);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FetchTask task = getFetchTask();
		if (task != null) {
			task.onContentChanged();
		}
	}

	private void setFetchTask(FetchTask fetchTask) {
		if (fetchTask == null) {
			fetchTaskWeakReference = null;
		} else {
			fetchTaskWeakReference = new WeakReference<FetchTask>(fetchTask);
		}
	}

	private FetchTask getFetchTask() {
		if (fetchTaskWeakReference == null) {
			return null;
		}
		return fetchTaskWeakReference.get();
	}
}
