package com.valnetia.appdatabase.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.managed.ManagedObject;
import com.valnetia.appdatabase.util.DBLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Implementation Manager for ORMLite Database Helper
 * <p/>
 * This class will manage our connection to the database and provide access to Dao objects
 * for ManagedObjects.  The ORMlite libraries will manage connections and delegate access
 * to the classes.  Once created this class should be seen as a singleton, in other words only
 * create one object for a given Context.
 */
public class DatabaseController extends OrmLiteSqliteOpenHelper {

    private static final DBLog LOG = new DBLog(DatabaseController.class.getSimpleName());

    private boolean pendingDelete;
    /**
     * One wrapper per class, so changes queued through getRoamDaoForClass for a class all collect
     * in the same lists until they are applied.
     */
    private final HashMap<Class<? extends ManagedObject>, RoamDao> daoCache;
    private List<Class<? extends ManagedObject>> managedClasses;
    private Context context;

    public DatabaseController(Context context,
                                 List<Class<? extends ManagedObject>> managedClasses) {
        super(context, DatabaseManager.getInstance().getName(), null
                , DatabaseManager.getInstance().getVersion());
        pendingDelete = false;
        daoCache = new HashMap<Class<? extends ManagedObject>, RoamDao>();
        this.managedClasses = managedClasses;
        // Only the application context is kept, so the helper does not hold on to the Activity or
        // Service it was built from.
        this.context = context.getApplicationContext();

    }

    public synchronized <T extends ManagedObject, ID> RuntimeExceptionDao<T, ID> getDaoForClass(Class<T> clss) {
        RoamDao<T, ID> roamDao = getRoamDaoForClass(clss);
        return roamDao.baseDao;
    }

    /**
     * The first request creates and caches the wrapper, and later calls return that same instance
     * with its pending queues. The unchecked cast holds because only this method fills daoCache,
     * keyed by the class it was built for.
     */
    public synchronized <T extends ManagedObject, ID> RoamDao<T, ID> getRoamDaoForClass(Class<T> clss) {
        RoamDao<T, ID> result;
        if (!daoCache.containsKey(clss)) {
            RuntimeExceptionDao<T, ID> raw = getRuntimeExceptionDao(clss);
            // With ORMLite's object cache on, rows read by id come back as the same Java instance
            // while they stay cached.
            raw.setObjectCache(true);
            result = new RoamDao<T, ID>(raw);
            daoCache.put(clss, result);
        } else {
            result = (RoamDao<T, ID>)daoCache.get(clss);
        }
        return result;
    }

    /**
     * Applies pending changes for every class that has been given a DAO. Classes never requested
     * have nothing queued.
     */
    public synchronized void doBatchUpdates() {
        Set<Class<? extends ManagedObject>> keys = daoCache.keySet();
        for (Class<? extends ManagedObject> key : keys) {
            daoCache.get(key).applyBatchChanges();
        }
    }

    public synchronized void doBatchUpdatesForClass(Class<? extends ManagedObject> clss) {
        // A class with no cached DAO cannot have queued changes, so this does nothing for it.
        if (daoCache.containsKey(clss)) {
            daoCache.get(clss).applyBatchChanges();
        }
    }

    /**
     * This class destroys the table for a specific database
     * WARNING! - this is a DANGEROUS function, it should ONLY ever be used during
     * a DATABASE UPDATE to clear a single table.
     *
     * @param clss - The class to destroy (Table to clear)
     * @param <T>  - The type of the object to destroy
     */
    public synchronized <T extends ManagedObject> void destroyClass(Class<T> clss) {
        try {
            // clearTable deletes every row but keeps the table and its schema. A failure is only
            // logged, so the caller is not told that rows may remain.
            TableUtils.clearTable(getConnectionSource(), clss);
            LOG.i("All items of type", clss, "destroyed");
        } catch (SQLException e) {
            LOG.e("Could not destroy table for class", clss);
        }
    }

    public synchronized List<Class<? extends ManagedObject>> getManagedClasses() {
        return managedClasses;
    }

    /**
     * Fetches an application context (may not be of the same type as construction)
     *
     * @return - an application context for this class
     */
    public Context getContext() {
        return context;
    }


    /**
     * Method called on the opening of the database for the first time
     * (database doesn't exist in the given file)
     *
     * @param sqLiteDatabase   - SQLite Database
     * @param connectionSource - Underlying Connection Source
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        LOG.i("DatabaseController onCreate called");
        // Tables come from the list DatabaseManager holds now, which also replaces the list given
        // to the constructor.
        managedClasses = DatabaseManager.getInstance().getManagedClasses();
        try {
            for (Class<? extends ManagedObject> clss : managedClasses) {
                LOG.i("Creating table in database for class", clss);
                TableUtils.createTable(connectionSource, clss);
            }
        } catch (SQLException e) {
            LOG.e("Could not create database table for class");
            // Rethrown so that opening the database fails instead of running without its tables.
            throw new RuntimeException(e); // We can't work if the database is not built
        }
    }

    /**
     * Method called when a pre-existing version of the database is detected
     * This should handle updates, this requires some delicate SQL building from
     * the previous version in most cases.
     * <p/>
     * Tables are created where missing, then each class's patches between the old and
     * new version are applied.
     *
     * @param db         - The underlying database in SQLite
     * @param oldVersion - The previous version number as an integer (simplistic version control)
     * @param newVersion - The new version number as an integer (simplistic version control)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
        LOG.i("DatabaseController onUpgrade called");
        // When handleVersionChange returns true, the file is flagged for deletion instead of being
        // patched. Callers read this flag through shouldDelete once opening returns.
        if (DatabaseManager.getInstance().handleVersionChange(oldVersion, newVersion)) {
            pendingDelete = true; // Tell the source we are deleting
            DatabaseManager.getInstance().rebuildController(); //Kill all old connections
        } else {
            managedClasses = DatabaseManager.getInstance().getManagedClasses(); // Fetch classes

            try {
                for (Class<? extends ManagedObject> clss : managedClasses) {
                    LOG.i("Creating table in database for class", clss);
                    try {
                        // createTable throws for a table that already exists. Catching that keeps
                        // existing tables and their rows, which are then only patched.
                        TableUtils.createTable(cs, clss);
                    } catch (SQLException e) {
                        LOG.d("TABLE for", clss, "exists!");
                    }

                    // Each managed class needs an accessible no-argument constructor, because its
                    // patches are read from an instance.
                    ManagedObject interim = clss.newInstance();
                    List<ManagedObject.Patch> patches = interim.patches();
                    if (patches != null) {
                        for (ManagedObject.Patch p : patches) {
                            // Patches with versions in (oldVersion, newVersion] are run, in list
                            // order. Going from 3 to 5 runs the patches tagged 4 and 5 but not 3.
                            if (p.version() > oldVersion && p.version() <= newVersion) {
                                //The patch needs to be run
                                p.apply(db);
                            }
                        }
                    } else {
                        // A null patch list skips only this class; those listed after it are
                        // still created and patched.
                        continue; /* No patches for this class */
                    }
                }
            } catch (IllegalAccessException e) {
                // A reflection failure is logged and stops the remaining classes, but the upgrade
                // itself does not fail.
                LOG.e("IllegalAccessException " + e);
                e.printStackTrace();
            } catch (InstantiationException e) {
                LOG.e("InstantiationException " + e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Method called when a newer version of the database is detected, this should
     * not be triggered in a standard application.
     * <p/>
     *
     * @param db         - The underlying database in SQLite
     * @param oldVersion - The previous version number as an integer
     * @param newVersion - The new version number as an integer
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.i("DatabaseController onDowngrade called");
        if (DatabaseManager.getInstance().handleVersionChange(oldVersion, newVersion)) {
            pendingDelete = true; // Tell the source we are deleting
            DatabaseManager.getInstance().rebuildController(); //Kill all old connections
        } else {
            managedClasses = DatabaseManager.getInstance().getManagedClasses();
            LOG.e("NOT Implemented!!!!");
        }
    }

    /**
     * Method used after a return of onUpgrade/onDowngrade to see if the database is to be
     * deleted due to a requested reset from an old version value.
     *
     * @return - boolean representing if we're purging the database
     */
    public boolean shouldDelete() {
        // True only after handleVersionChange asked for a reset during onUpgrade or onDowngrade.
        return pendingDelete;
    }

}
