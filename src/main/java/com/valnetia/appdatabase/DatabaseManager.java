/*
 * A single process-wide manager that owns the ORM controller and runs queries, deletes and batched
 * saves for the registered ManagedObject classes. It must be set up first through
 * beginSetup(context), the builder calls and save(), which copy the settings, build the controller
 * and prepare the ChangeManager; until then getInstance returns null. Deletes and saves run the
 * controller's batch updates first and call ChangeManager.saveChanges after them. Methods that use
 * the controller are synchronized on the instance. A rebuild either runs at once or is posted to a
 * Handler, and a rebuild deletes the database file first.
 */
package com.valnetia.appdatabase;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.valnetia.appdatabase.fetch.Predicate;
import com.valnetia.appdatabase.fetch.QueryCallback;
import com.valnetia.appdatabase.fetch.change.ChangeManager;
import com.valnetia.appdatabase.fetch.change.ChangeManager.Change;
import com.valnetia.appdatabase.managed.ManagedObject;
import com.valnetia.appdatabase.managed.ManyToManyLink;
import com.valnetia.appdatabase.orm.DatabaseController;
import com.valnetia.appdatabase.util.DBLog;
import com.valnetia.appdatabase.util.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DatabaseManager {

	private static final DBLog LOG = new DBLog("AppDatabase");
	private static final String TAG = "AppDatabase";
	public static boolean LOG_TIMING = false;
	public static final String BROADCAST_CHANGE = "com.valnetia.database_changed.";

	//localised vars
	private static DatabaseManager instance;
	/**
	 * Set by DatabaseSetup.save before commitSetup runs, so that getInstance returns the instance
	 * during setup even though its context is still null.
	 */
	private static boolean hasSetContext = false;
	private String name = "appdatabase";
	private Context context;
	private DatabaseController helper;
	private List<Class<? extends ManagedObject>> managedClasses;
	private int version = 1;
	private boolean debug = false;

	/*
	 * In order to ensure that the database manages it's self, these parameters
	 * determine wether an uninstall should implicitly occur at an update
	 */
	private int wipeAfterVersion = -1;
	/**
	 * handleVersionChange wipes on any version change when wipeOnChange is true; wipeAfterVersion
	 * of -1 matches no non-negative old version.
	 */
	private boolean wipeOnChange = false;

	/*
	 * Use this handler to postpone implicit database rebuilding.
	 */
	private Handler handler = new Handler();
	/**
	 * Handler() with no looper argument binds to the looper of the thread that first calls
	 * getInstance, so that thread needs a Looper, and posted rebuilds run on it.
	 */
	private final Runnable rebuildRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("AppDatabase", "Rebuild Runnable called...");
			// This rebuild always wipes the database file, then replaces the controller field.
			helper = makeController(true);
		}
	};

	public static DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}

		/*
		 * After this point we KNOW the instance is instancised, so check
		 * context validity
		 */
		if (instance.context == null && !hasSetContext) {
			// Before setup, or after a save with a null context, callers get null, so each chained
			// getInstance() call here assumes that setup has finished.
			LOG.e("The database has not been setup, cannot get database manager!");
			return null;
		} else {
			return instance;
		}
	}

	private DatabaseManager() {}

	/**
	 * Runs the controller's batch updates for this one class only, then has the ChangeManager
	 * save.
	 */
	public synchronized void saveChangesForClass(
			Class<? extends ManagedObject> clazz) {
		getHelper().doBatchUpdatesForClass(clazz);
		ChangeManager.getInstance().saveChanges();
	}

	public synchronized void saveChanges() {
		getHelper().doBatchUpdates();
		ChangeManager.getInstance().saveChanges();
	}

	/**
	 * Each class in the array is batched in array order before the general doBatchUpdates pass
	 * runs; a null array goes straight to that pass.
	 */
	public synchronized void saveChanges(Class<? extends ManagedObject>[] order) {
		if (order != null) {
			for (Class<? extends ManagedObject> clazz : order) {
				getHelper().doBatchUpdatesForClass(clazz);
			}
		}
		getHelper().doBatchUpdates();

		ChangeManager.getInstance().saveChanges();
	}

	public synchronized void destroyAll() {
		destroyAll(false);
	}

	/**
	 * The class list comes from the controller, not from the setup field. With silent set, each
	 * class is still destroyed but no DELETE change is declared; a single saveChanges follows the
	 * whole loop.
	 */
	public synchronized void destroyAll(boolean silent) {
		List<Class<? extends ManagedObject>> managedClasses = getHelper()
				.getManagedClasses();

		for (Class<? extends ManagedObject> managedClass : managedClasses) {
			getHelper().destroyClass(managedClass);
			if (!silent) {
				ChangeManager.getInstance().declareClassChange(managedClass, Change.DELETE);
			}
		}

		DatabaseManager.getInstance().saveChanges();
	}

	public synchronized <T extends ManagedObject> void destroyAllForClass(
			Class<T> tClass) {
		destroyAllForClass(tClass, false);
	}

	/**
	 * silent skips only the DELETE declaration; the class is destroyed and saveChanges runs either
	 * way.
	 */
	public synchronized <T extends ManagedObject> void destroyAllForClass(
			Class<T> tClass, boolean silent) {
		getHelper().destroyClass(tClass);
		if (!silent) {
			ChangeManager.getInstance().declareClassChange(tClass, Change.DELETE);
		}
		DatabaseManager.getInstance().saveChanges();
	}

	/**
	 * Matches come from runQueryWithPredicate, so a null predicate selects every row and a query
	 * error deletes nothing. Each match is queued with batchDelete, and saveChanges then runs the
	 * batch updates.
	 */
	public synchronized <T extends ManagedObject> void destroyAllForPredicate(
			Class<T> tClass, Predicate<T> predicate) {

		List<T> queryResults = runQueryWithPredicate(tClass, predicate);

		if (queryResults != null) {
			for (T t : queryResults) {
				t.batchDelete();
			}
		}
		DatabaseManager.getInstance().saveChanges();
	}

	/**
	 * Rows are chosen by DatabaseHelper.objectQuery on column against object. Unlike
	 * destroyAllForPredicate, each match is removed with delete() rather than queued.
	 */
	public synchronized <T extends ManagedObject> void destroyAllLinkedToObject(
			final String column, final ManagedObject object,
			Class<T> destinationClass) {

		List<T> queryResults = runQueryWithPredicate(destinationClass,
				new Predicate<T>() {
					@Override
					public void with(QueryBuilder<T, Integer> qb)
							throws SQLException {
						DatabaseHelper.objectQuery(qb, column, object);
					}
				});

		if (queryResults != null) {
			for (T t : queryResults) {
				t.delete();
			}
		}
		DatabaseManager.getInstance().saveChanges();
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * This is the same list object that the setup builder filled, not a copy.
	 */
	public List<Class<? extends ManagedObject>> getManagedClasses() {
		return managedClasses;
	}

	/**
	 * A null predicate returns every row. On SQLException the error is logged and the empty list,
	 * or whatever was already fetched, is returned instead of throwing. Results are not refreshed:
	 * with the object cache on they are the very objects that the app holds and changes, and a
	 * refresh (on a loader's thread too) would write the stored values over changes not yet saved.
	 */
	public synchronized <T extends ManagedObject> List<T> runQueryWithPredicate(
			Class<T> tClass, Predicate<T> predicate) {
		List<T> queryResults = new LinkedList<T>();

		try {
			RuntimeExceptionDao<T, Integer> dao = getHelper()
					.getRuntimeExceptionDao(tClass);

			if (predicate != null) {
				QueryBuilder<T, Integer> qb = dao.queryBuilder();
				predicate.with(qb);
				queryResults = dao.query(qb.prepare());
			} else {
				queryResults = dao.queryForAll();
			}

		} catch (SQLException e) {
			LOG.e("sqlError running query " + e.getMessage());
			e.printStackTrace();
		}

		return queryResults;
	}

	/**
	 * field is matched with a single eq clause. Only the first row is refreshed and returned; no
	 * match or an SQLException gives null.
	 */
	public synchronized <T extends ManagedObject> T getFirstMatching(
			String field, Object parameter, Class<T> tClass) {
		T managed = null;
		try {
			RuntimeExceptionDao<T, Integer> dao = getHelper()
					.getRuntimeExceptionDao(tClass);

			QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();

			queryBuilder.where().eq(field, parameter);

			List<T> results = dao.query(queryBuilder.prepare());
			if (results.size() == 0) {
				managed = null;
			} else {
				managed = results.get(0);
				managed.refresh();
			}
		} catch (SQLException e) {
			LOG.e("sqlError running query " + e);
			managed = null;
		}

		return managed;
	}

	/**
	 * Unlike getFirstMatching, the result is not refreshed, because it comes straight from
	 * runQueryWithPredicate.
	 */
	public synchronized <T extends ManagedObject> T getFirstForPredicate(
			Class<T> tClass, Predicate<T> predicate) {
		T managed = null;
		List<T> results = runQueryWithPredicate(tClass, predicate);
		if (results == null || results.size() == 0) {
			managed = null;
		} else {
			managed = results.get(0);
		}
		return managed;
	}

	/**
	 * Every returned object is refreshed. The DAO comes from getDaoForClass and nothing is caught
	 * here, so errors from the RuntimeExceptionDao reach the caller.
	 */
	public synchronized <T extends ManagedObject> List<T> getAllOfClass(
			Class<T> tClass) {
		List<T> objects = null;
		RuntimeExceptionDao<T, Integer> dao = getHelper().getDaoForClass(tClass);
		objects = dao.queryForAll();
		if (objects == null) {
			objects = null;
		} else {
			for (T t : objects) {
				t.refresh();
			}
		}
		return objects;
	}

	/**
	 * Null until a setup has been saved.
	 */
	public synchronized DatabaseController getHelper() {
		return helper;
	}

	/*
	 * Asynchronous queries are not implemented; this always throws.
	 */
	public synchronized <T extends ManagedObject> void runAsyncQueryWithPredicate(
			Class<T> tClass, Predicate<T> predicate, QueryCallback callback) {
		throw new NoSuchMethodError("Not implemented.. See B-rizzle");
	}

	public static DatabaseSetup beginSetup(Context context) {
		return new DatabaseSetup(context);
	}

	/**
	 * The setters only record values, with defaults matching the manager's own (name appdatabase,
	 * version 1, no wipe limit); save() applies them all at once.
	 */
	public static class DatabaseSetup {

		private Context context;
		private List<Class<? extends ManagedObject>> managedClasses;
		private String databaseName = "appdatabase";
		private int databaseVersion = 1;
		private int wipeAfter = -1;
		private boolean debug = false;
		private boolean clearOnStart = false;
		private boolean wipeOnChange = false;

		public DatabaseSetup(Context context) {
			managedClasses = new ArrayList<Class<? extends ManagedObject>>();
			// The manager keeps the application context rather than the one passed in.
			this.context = context.getApplicationContext();
		}

		public DatabaseSetup registerClass(
				Class<? extends ManagedObject> clazz) {
			managedClasses.add(clazz);
			return this;
		}

		/**
		 * Link classes go into the same list as other classes, in registration order.
		 */
		public DatabaseSetup registerManyLink(
				Class<? extends ManyToManyLink> linkingClass) {
			managedClasses.add(linkingClass);
			return this;
		}

		public DatabaseSetup enableDebug() {
			debug = true;
			return this;
		}

		public DatabaseSetup setDBVersion(int version) {
			databaseVersion = version;
			return this;
		}

		/**
		 * Makes commitSetup build the controller after deleting the existing database file.
		 */
		public DatabaseSetup clearOnStart() {
			clearOnStart = true;
			return this;
		}

		public DatabaseSetup wipeAfterVersion(int version) {
			wipeAfter = version;
			return this;
		}

		public DatabaseSetup wipeOnVersionChange() {
			wipeOnChange = true;
			return this;
		}

		public DatabaseSetup setDBName(String name) {
			databaseName = name;
			return this;
		}

		public void save() {
			// hasSetContext must be true before getInstance is called below, because the manager's
			// context is still null at that point and getInstance would otherwise return null.
			hasSetContext = (context != null);
			if (!hasSetContext) {
				LOG.e("Cannot save DB Setup, context is null!");
				return;
			} else {
				DatabaseManager.getInstance().commitSetup(this);
			}
		}

	}

	/**
	 * Copies every setting, builds the controller (wiping first when clearOnStart is set), and
	 * only then prepares the ChangeManager, after a controller exists.
	 */
	private void commitSetup(DatabaseSetup setup) {

		if (setup.context != null) {
			hasSetContext = true;
			this.context = setup.context;
			this.name = setup.databaseName;
			this.version = setup.databaseVersion;
			this.debug = setup.debug;
			this.wipeAfterVersion = setup.wipeAfter;
			this.wipeOnChange = setup.wipeOnChange;
			this.managedClasses = setup.managedClasses;
			this.helper = makeController(setup.clearOnStart);

			LOG.i("Database context has been set");

			ChangeManager.getInstance().prepare();

		}
	}

	/**
	 * A rebuild that is already posted is dropped, so repeated calls collapse into one
	 * wipe-and-rebuild on the handler's thread.
	 */
	public void rebuildController() {
		handler.removeCallbacks(rebuildRunnable);
		handler.post(rebuildRunnable);
	}

	/**
	 * Any posted rebuild is cancelled because this call produces a new controller itself. If the
	 * new controller reports shouldDelete, the method calls itself with a wipe, and each repeat
	 * builds and checks a fresh controller.
	 */
	private DatabaseController makeController(boolean rebuild) {

		DatabaseController controller;
		handler.removeCallbacks(rebuildRunnable);
		if (rebuild)
			wipeDB();
		controller = new DatabaseController(context, managedClasses);

		if (controller.shouldDelete()) {
			Log.d(TAG, "makeController database should be deleted, calling recursive");
			controller = makeController(true);
		} else {
			Log.d(TAG, "makeController database is fine, continuing");
		}

		return controller;
	}

	/**
	 * Returns true for a downgrade, for any call when wipeOnChange is set, or when oldVersion is
	 * at or below wipeAfterVersion. Example: limit 3, old 3, new 5 gives true; with the default -1
	 * and no wipeOnChange, old 3 to new 5 gives false.
	 */
	public boolean handleVersionChange(int oldVersion, int newVersion) {
		Log.d(TAG, "handleVersionChange between " + oldVersion + " and "
				+ newVersion);
		if (newVersion < oldVersion) {
			Log.d(TAG, "handleVersionChange new is less than old");
			return true;
		}

		if (wipeOnChange) {
			Log.d(TAG, "handleVersionChange wipe on change");
			return true;
		}
		if (oldVersion <= wipeAfterVersion) {
			Log.d(TAG, "handleVersionChange old version is below wipe limit");
			return true;
		}

		Log.d(TAG, "handleVersionChange didnt wipe DB!");
		return false;
	}

	/**
	 * The open controller is closed before its file is deleted; the helper field still points to
	 * that closed controller until makeController's result is assigned.
	 */
	private void wipeDB() {
		if (helper != null) {
			Log.d(TAG, "wipeDB closing DB link");
			helper.close();
		}

		Log.d(TAG, "wipeDB deleting db " + name);
		context.deleteDatabase(name);
	}
}
