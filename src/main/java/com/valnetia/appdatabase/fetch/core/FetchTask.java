package com.valnetia.appdatabase.fetch.core;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.fetch.Predicate;
import com.valnetia.appdatabase.fetch.change.ChangeManager;
import com.valnetia.appdatabase.fetch.change.ClassChangeCallback;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loader that re-runs its query whenever ChangeManager publishes a change for managedClass.
 * Registration is weak, so no deregistration is needed for collection.
 */
public class FetchTask<T extends ManagedObject> extends AsyncTaskLoader<List<T>> implements ClassChangeCallback{
	private static final String TAG = FetchTask.class.getSimpleName();

	private List<T> currentData;
	private boolean loading = false;
	/**
	 * Coalesces any number of changes that arrive during a load into one follow-up reload.
	 */
	private boolean loadQueued = false;
	private boolean paused = false;
	private boolean changeWhilePaused = false;
	private WeakReference<Predicate<T>> weakPredicate;
	private Class<T> managedClass;

	public FetchTask(Context context, Class<T> managedClass) {
		super(context);
		this.managedClass = managedClass;
		ChangeManager.getInstance().registerForChanges(this, managedClass);
	}

	public Class<T> getManagedClass() {
		return managedClass;
	}

	public void setPredicate(WeakReference<Predicate<T>> weakPredicate) {
		this.weakPredicate = weakPredicate;
	}

	private Predicate<T> getPredicate() {
		if (weakPredicate == null) {
			return null;
		}
		return weakPredicate.get();
	}

	public void setPaused(boolean paused) {
		boolean oldPaused = this.paused;
		this.paused = paused;
		// Reloads only on a paused-to-running transition with a recorded change. Many changes
		// while paused still cause a single reload.
		if (!this.paused && oldPaused && changeWhilePaused) {
			callContentChanged();
		}
	}

	@Override
	public void onClassChanged(Class<?> clazz) {
		if (paused) {
			changeWhilePaused = true;
		} else {
			callContentChanged();
		}
	}

	private void callContentChanged() {
		if (loading) {
			loadQueued = true;
		} else {
			loading = true;
			onContentChanged();
		}
	}

	@Override
	public List<T> loadInBackground() {
		// Passes null when no predicate was set or it has been collected.
		return DatabaseManager.getInstance().runQueryWithPredicate(managedClass, getPredicate());
	}

	@Override
	public void deliverResult(List<T> data) {
		// -1 marks a null list in the log, distinct from an empty one.
		int dataSize;
		if (data == null) {
			dataSize = -1;
		} else {
			dataSize = data.size();
		}
		int currentDataSize;
		if (currentData == null) {
			currentDataSize = -1;
		} else {
			currentDataSize = currentData.size();
		}


		Log.d(TAG, "Delivering data " + dataSize + " lastData " + currentDataSize);
		if (isReset()) {
			// A result came in after the loader was reset.  We
			// don't need the result.
			releaseResources(data);
			Log.d(TAG, "Releasing data");
			return;
		}
		List<T> oldData = currentData;
		currentData = data;
		if (isStarted()) {
			super.deliverResult(data);
		}

		if (oldData != null && oldData != currentData) {
			releaseResources(oldData);
		}
		// Ends the in-flight load. A change queued meanwhile triggers exactly one further load.
		loading = false;
		if (loadQueued) {
			loadQueued = false;
			onContentChanged();
		}
	}

	private void releaseResources(List<T> data) {
		// For a simple List<> there is nothing to do.  For something
		// like a Cursor, we would close it here.
	}

	@Override
	protected void onStartLoading() {
		if (currentData != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(currentData);
		}

		if (takeContentChanged() || currentData == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();

		// At this point we can release the resources associated with 'data'
		// if needed.
		if (currentData != null) {
			releaseResources(currentData);
			currentData = null;
		}
	}

	@Override
	public void onCanceled(List<T> data) {
		super.onCanceled(data);
		releaseResources(data);
	}
}
