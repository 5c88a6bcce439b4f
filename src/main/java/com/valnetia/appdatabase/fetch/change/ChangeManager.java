/*
 * Collects declared database changes per class into one pending batch, posts that batch to a
 * Handler, and when it runs notifies the callbacks registered for each changed class.
 * declareClassChange creates and posts a ClassChangePublisher only when none is pending; later
 * declarations before it runs are merged into per-class counters. Running the batch, whether from
 * the Handler or forced by saveChanges, logs each class's counts and notifies that class's
 * ClassChangeGroup unless the class is blocked. Callbacks are held weakly, so registration alone
 * does not keep them alive.
 */
package com.valnetia.appdatabase.fetch.change;

import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ChangeManager {

	/**
	 * The constants double as indexes into ClassChange.count, so they must stay contiguous from 0.
	 */
	public static final class Change {
		public static final int UPDATE = 0;
		public static final int CREATE = 1;
		public static final int DELETE = 2;
	}

	/**
	 * Pending counts for one exact class within the current batch.
	 */
	private static final class ClassChange {
		private final Class<?> clazz;
		private final int[] count;
		
		public ClassChange(Class<?> clazz, int changeType) {
			this.clazz = clazz;
			// One counter per change kind, indexed 0..2. The constructor does not range-check, so
			// a changeType outside 0..2 throws here.
			count = new int[Change.DELETE + 1];
			//Count the first change of the specified type
			count[changeType]++;
		}
		
		/**
		 * Returns true when this entry owns the class, which tells the caller to stop searching
		 * and not create a new entry.
		 */
		public boolean append (Class<?> clazz, int changeType) {
			// Matching is by exact Class identity, so a subclass gets its own entry. Out-of-range
			// changeType still counts as aggregated but adds to no counter.
			boolean aggregated = clazz == this.clazz;
			if (aggregated) {
				if(changeType >= Change.UPDATE && changeType <= Change.DELETE)
					count[changeType]++;
			}
			return aggregated;
		}
		
		/**
		 * A blocked class is skipped for this batch, and its counts are lost rather than deferred,
		 * because the publisher is dropped after running.
		 */
		public void publish() {
			if(getInstance().changesBlockedForClass(clazz)) {
				Log.d(TAG, "Publish of change for class " + clazz + " blocked");
				return;
			}
			
			// For example, two updates and one create give "[Name] :: 2 items updated - 1 items
			// created - ".
			StringBuilder logMessage = new StringBuilder();
			logMessage.append("[")
				.append(clazz.getSimpleName())
				.append("] :: ");
			
			if(count[Change.UPDATE] > 0) 
				logMessage.append(count[Change.UPDATE])
					.append(" items updated - ");
			
			if(count[Change.CREATE] > 0) 
				logMessage.append(count[Change.CREATE])
					.append(" items created - ");
			
			if(count[Change.DELETE] > 0) 
				logMessage.append(count[Change.DELETE])
					.append(" items deleted - ");
			
			Log.d(TAG, logMessage.toString());
			getInstance().publishChange(clazz);
		}
	}
	
	/**
	 * Non-static so run can clear the outer activePublish.
	 */
	private final class ClassChangePublisher implements Runnable {
		private final ArrayList<ClassChange> changes = new ArrayList<ClassChange>();
		
		public void addChange(Class<?> clazz, int changeType) {
			boolean aggregated = false;
			
			for(ClassChange c : changes) {
				if(c.append(clazz, changeType)) {
					aggregated = true;
					break;
				}
			}
			
			if(!aggregated) {
				ClassChange change = new ClassChange(clazz, changeType);
				changes.add(change);
			}
		}
		
		@Override
		public void run() {
			// Cleared before publishing so a change declared from inside a callback starts a fresh
			// posted batch instead of adding to the list being iterated, which would throw
			// ConcurrentModificationException.
			activePublish = null;
			Log.d(TAG,"======== Notifying listeners of database changes ========");
			synchronized (changes) {
				for(ClassChange c : changes)
					c.publish();
			}
			Log.d(TAG, "=========================================================");
		}
	}
	
	/**
	 * Lets a registration exist without keeping its callback reachable; collected callbacks become
	 * expired entries that clean removes.
	 */
	private static class WeakClassChangeCallback {
		private final WeakReference<ClassChangeCallback> weakReference;

		private WeakClassChangeCallback(ClassChangeCallback callback) {
			weakReference = new WeakReference<ClassChangeCallback>(callback);
		}

		private ClassChangeCallback get() {
			return weakReference.get();
		}

		private void onClassChanged(Class<?> clazz) {
			ClassChangeCallback callback = get();
			if (callback != null)
				callback.onClassChanged(clazz);
		}

		private boolean expired() {
			return get() == null;
		}

		private boolean is(ClassChangeCallback callback) {
			return get() == callback;
		}
	}
	
	private static class ClassChangeGroup {
		private final ArrayList<WeakClassChangeCallback> callbacks = 
				new ArrayList<WeakClassChangeCallback>();
		private final Class<?> clazz;

		public ClassChangeGroup(Class<?> clazz) {
			this.clazz = clazz;
		}

		/**
		 * Expired entries are pruned first, then the callback is deduplicated by identity, so
		 * registering the same object twice keeps one entry.
		 */
		public void addCallback(ClassChangeCallback callback) {
			clean();
			for (WeakClassChangeCallback c : callbacks) {
				if (c.is(callback))
					return;
			}
			callbacks.add(new WeakClassChangeCallback(callback));
		}

		/**
		 * Removes only the first identity match and does not prune expired entries.
		 */
		public void removeCallback(ClassChangeCallback callback) {
			for (int i = 0; i < callbacks.size(); i++) {
				if (callbacks.get(i).is(callback)) {
					callbacks.remove(i);
					break;
				}
			}
		}

		/**
		 * Expired entries are passed over silently here; they stay in the list until the next
		 * addCallback.
		 */
		public void notifyCallbacks() {
			for (WeakClassChangeCallback c : callbacks) {
				c.onClassChanged(clazz);
			}
		}

		/**
		 * Index-based removal advances i only when an entry is kept, so two adjacent expired
		 * entries are both removed. Returns whether the group is now empty.
		 */
		public boolean clean() {
			int i = 0;
			while (i < callbacks.size()) {
				if (callbacks.get(i).expired())
					callbacks.remove(i);
				else
					i++;
			}
			return callbacks.size() == 0;
		}
	}
	
	private static final String TAG = "ChangeManager";
	
	/**
	 * Created eagerly at class initialization, so the constructor's Handler binds to whichever
	 * thread first touches ChangeManager.
	 */
	private static final ChangeManager instance = new ChangeManager();

	private final HashMap<Class<?>, ClassChangeGroup> classChangeGroups = 
			new HashMap<Class<?>, ClassChangeGroup>();
	private final ArrayList<Class<?>> blockedChanges = new ArrayList<Class<?>>();
	
	/**
	 * The batch currently posted to the Handler, or null when nothing is pending.
	 */
	private ClassChangePublisher activePublish;
	
	private Handler changeHandler;

	public void prepare() {
	}

	private ChangeManager() {
		// The no-argument Handler binds to the current thread's Looper and throws if that thread
		// has none.
		changeHandler = new Handler();
	}

	public static ChangeManager getInstance() {
		return instance;
	}
	
	public void blockChangesForClass(Class<?> clazz) {
		if(!blockedChanges.contains(clazz))blockedChanges.add(clazz);
	}
	
	public void unblockChangesForClass(Class<?> clazz) {
		blockedChanges.remove(clazz);
	}
	
	public void unblockChangesForAllClasses() {
		blockedChanges.clear();
	}
	
	public boolean changesBlockedForClass(Class<?> clazz) {
		return blockedChanges.contains(clazz);
	}
	
	/**
	 * Creates groups lazily, so deregistering for a class that has no group still adds an empty
	 * one.
	 */
	private ClassChangeGroup groupForClass(Class<?> clazz) {
		ClassChangeGroup group = null;
		if (classChangeGroups.containsKey(clazz)) {
			group = classChangeGroups.get(clazz);
		} else {
			group = new ClassChangeGroup(clazz);
			classChangeGroups.put(clazz, group);
		}
		return group;
	}

	public void registerForChanges(ClassChangeCallback callback, Class<?> clazz) {
		groupForClass(clazz).addCallback(callback);
	}

	public void deregisterForChanges(ClassChangeCallback callback, Class<?> clazz) {
		groupForClass(clazz).removeCallback(callback);
	}

	/**
	 * Example: update, create, then update of class A before the Handler runs gives one post and
	 * one entry with counts update 2, create 1.
	 */
	public void declareClassChange(Class<?> clazz, int changeType) {
		if(activePublish == null) {
			activePublish = new ClassChangePublisher();
			activePublish.addChange(clazz, changeType);
			changeHandler.post(activePublish);
		} else {
			activePublish.addChange(clazz, changeType);
		}
	}

	private void publishChange(Class<?> clazz) {
		ClassChangeGroup group = groupForClass(clazz);
		group.notifyCallbacks();
	}
	
	/**
	 * Cancels the posted batch and runs it synchronously on the caller's thread. activePublish is
	 * cleared first, so changes declared during the run start a new batch.
	 */
	public void saveChanges() {
		if(activePublish != null) {
			Log.d(TAG,"Saving all pending database changes...");
			changeHandler.removeCallbacks(activePublish);
			ClassChangePublisher copyChange = activePublish;
			activePublish = null;
			copyChange.run();
		}
	}
}
