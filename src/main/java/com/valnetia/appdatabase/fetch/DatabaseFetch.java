/*
 * Holds the results of one fetch task for a ManagedObject class, both as a flat list and, when a
 * section predicate is set, as lists keyed by section number. performFetch resets and starts the
 * task. onLoadComplete rebuilds both views from the delivered data and tells the listener, or
 * holds that notice back while paused until resume. The predicate, section predicate and listener
 * are held only through weak references, so the caller must keep its own references or they may be
 * collected and act as unset.
 */
package com.valnetia.appdatabase.fetch;

import android.content.Context;
import android.content.Loader;
import android.util.Log;

import com.valnetia.appdatabase.fetch.core.FetchTask;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DatabaseFetch<T extends ManagedObject> implements
		Loader.OnLoadCompleteListener<List<T>> {

	public static final String TAG = "DatabaseFetch";
	
	/**
	 * Shared by all instances to give each fetch its own id for log messages.
	 */
	private static int NEXT_ID = 0;
	private int id;
	
	private final FetchTask<T> fetchTask;
	private final List<T> fetchResults;
	private final HashMap<Integer, List<T>> sectionedResults;

	private WeakReference<Predicate<T>> weakPredicate;
	private WeakReference<SectionPredicate<T>> weakSectionPredicate;
	private WeakReference<DatabaseFetchListener> listener;

	/**
	 * -1 means the last load did no sectioning; otherwise it is the highest section number seen.
	 */
	private int maxSection = -1;

	private boolean paused = false;
	/**
	 * Records that a load arrived while paused, so resume sends one delayed notice.
	 */
	private boolean updatedWhenPaused = false;

	public static class Index {
		public int row = 0;
		public int section = 0;
	}

	public DatabaseFetch(Context context, Class<T> tClass) {
		this.fetchTask = new FetchTask<T>(context, tClass);
		this.fetchResults = new LinkedList<T>();
		this.sectionedResults = new HashMap<Integer, List<T>>();

		this.fetchTask.registerListener(0, this);
		this.id = NEXT_ID++;
	}

	public void setPredicate(Predicate<T> predicate) {
		if (predicate == null) {
			weakPredicate = null;
		} else {
			weakPredicate = new WeakReference<Predicate<T>>(predicate);
		}

		// The task receives the weak reference itself, or null to clear the predicate.
		fetchTask.setPredicate(weakPredicate);
	}

	/**
	 * Takes effect on the next load only; current sections are not regrouped.
	 */
	public void setSectionPredicate(SectionPredicate<T> predicate) {
		if (predicate == null) {
			weakSectionPredicate = null;
		} else {
			weakSectionPredicate = new WeakReference<SectionPredicate<T>>(
					predicate);
		}
	}

	private SectionPredicate<T> getSectionPredicate() {
		return weakSectionPredicate == null ? null : weakSectionPredicate
				.get();
	}

	public void performFetch() {
		fetchTask.reset();
		fetchTask.startLoading();
	}

	/**
	 * row starts as the flat index and is replaced by the index inside a section when the object
	 * is found there. Example: flat index 5, second item of section 2, gives row 1, section 2;
	 * found nowhere gives row -1, section 0.
	 */
	public Index getIndexOfObject(T t) {
		Index i = new Index();
		i.row = fetchResults.indexOf(t);

		for (Integer sectionIndex : sectionedResults.keySet()) {
			try {
				List<T> sectionResult = sectionedResults.get(sectionIndex);
				int index = sectionResult.indexOf(t);

				if (index == -1) {
					continue;
				} else {
					i.row = index;
					i.section = sectionIndex;
					break;
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "getIndexOfObject index out of bounds! returning -1!");
				i.row = -1;
				i.section = 0;
				break;
			}
		}

		return i;
	}

	public int getAbsIndexOfObject(T t) {
		return fetchResults.indexOf(t);
	}

	/**
	 * Example: a load that used sections 0 and 3 gives 4, with sections 1 and 2 empty; a load with
	 * no sections gives 1.
	 */
	public int getNumberOfSections() {
		return maxSection <= 0 ? 1 : maxSection + 1;
	}

	/**
	 * Returns null when the last load had no section predicate, for a missing section, or for a
	 * bad index.
	 */
	public T get(int index, int section) {
		if (maxSection == -1) {
			return null;
		} else {
			try {
				if (sectionedResults.containsKey(section)) {
					return sectionedResults.get(section).get(index);
				} else {
					return null;
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "get index/section index out of bounds! returning null");
				return null;
			}
		}

	}

	/**
	 * A negative index passes the size check, then is caught as IndexOutOfBounds and gives null.
	 */
	public T get(int index) {
		try {
			if (fetchResults.size() > index) {
				return fetchResults.get(index);
			} else {
				return null;
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "get index index out of bounds! returning null");
			return null;
		}
	}

	/**
	 * Returns a new list, so later loads don't change it.
	 */
	public List<T> getAll() {
		ArrayList<T> results = new ArrayList<T>();
		if (fetchResults != null) {
			results.addAll(fetchResults);
		}

		return results;
	}

	public List<T> getAll(int section) {
		List<T> results = new ArrayList<T>();

		try {
			if (sectionedResults.containsKey(section)) {
				results.addAll(sectionedResults.get(section));
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "getAll (section) index out of bounds! returning empty");
			results = new ArrayList<T>();
		}
		return results;
	}

	public int size() {
		return fetchResults.size();
	}

	public int size(int section) {
		int size = 0;

		try {
			if (sectionedResults.containsKey(section)) {
				size = sectionedResults.get(section).size();
			} else {
				size = 0;
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "size (section) index out of bounds! returning 0");
			size = 0;
		}
		return size;
	}

	/*
	 * LISTENER STUFF
	 */

	public void setListener(DatabaseFetchListener listener) {
		if (listener == null) {
			this.listener = null;
		} else {
			this.listener = new WeakReference<DatabaseFetchListener>(listener);
		}
	}

	private DatabaseFetchListener getListener() {
		return listener == null ? null : listener.get();
	}

	/**
	 * Loads still replace the results while paused; only the listener notice is held back.
	 */
	public void pause() {
		paused = true;
		fetchTask.setPaused(true);
	}

	public void resume() {
		paused = false;
		fetchTask.setPaused(false);
		if (updatedWhenPaused) {
			updatedWhenPaused = false;
			databaseContentChanged();
		}
	}

	/**
	 * Both views are cleared first, so each load fully replaces the earlier results. The section
	 * predicate is read once per load, and a negative section number is stored under 0.
	 */
	@Override
	public void onLoadComplete(Loader<List<T>> loader, List<T> data) {
		fetchResults.clear();
		sectionedResults.clear();
		maxSection = -1;

		SectionPredicate<T> sectionedPredicate = getSectionPredicate();

		for (T t : data) {
			fetchResults.add(t);

			if (sectionedPredicate != null) {
				int section = sectionedPredicate.getSectionForItem(t);
				section = section < 0 ? 0 : section;
				List<T> sectionList = getListForSection(section);

				sectionList.add(t);
			}
		}

		if (paused) {
			updatedWhenPaused = true;
		} else {
			databaseContentChanged();
		}

	}

	private void databaseContentChanged() {
		Log.d(TAG, "DatabaseFetch with id " + id + " calling database changed");
		DatabaseFetchListener listener = getListener();
		if (listener != null) {
			listener.databaseContentChanged(this);
		}
	}

	/**
	 * Also raises maxSection, which getNumberOfSections relies on; a section's list is created on
	 * first use.
	 */
	private List<T> getListForSection(int section) {
		if (section > maxSection) {
			maxSection = section;
		}

		List<T> list = null;
		if (sectionedResults.containsKey(section)) {
			list = sectionedResults.get(section);
		} else {
			list = new ArrayList<T>();
			sectionedResults.put(section, list);
		}
		return list;
	}

}
