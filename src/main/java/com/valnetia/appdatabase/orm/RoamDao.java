package com.valnetia.appdatabase.orm;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.fetch.change.ChangeManager;
import com.valnetia.appdatabase.fetch.change.ChangeManager.Change;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Dao object wrapped with batch updating information.  This is primarily the methods
 * of operation, such as Update, Create, Delete.
 * <p/>
 * NOTE: Since this is a workaround for SQLLite and the Android Sqlite implements
 * connections...this allows us to do our own 'transactions'.  We are not truly
 * creating a true transaction with this and failing will cause no rolling back of
 * items.
 *
 * @param <T>  - Type of object
 * @param <ID> - Type of the ID for the object
 */
public class RoamDao<T extends ManagedObject, ID> {

    /**
     * Writes made directly on baseDao skip the queues and are not reported to ChangeManager.
     */
    public final RuntimeExceptionDao<T, ID> baseDao;

    private ArrayList<T> creates;
    private ArrayList<T> updates;
    private ArrayList<T> deletes;

    private static final String TAG = "RoamDao";

    /**
     * Constructor for a simple managed DAO (based on Base Dao)
     *
     * @param base - base dao with simple table operations
     */
    public RoamDao(RuntimeExceptionDao<T, ID> base) {
        creates = new ArrayList<T>();
        updates = new ArrayList<T>();
        deletes = new ArrayList<T>();
        baseDao = base;
    }

    /**
     * Only queued. Nothing reaches the database until applyBatchChanges runs.
     */
    public void batchCreate(T object) {
        creates.add(object);
    }

    public void batchUpdate(T object) {
        updates.add(object);
    }

    public void batchDelete(T object) {
        deletes.add(object);
    }

    /**
     * Method applied to apply the changes logged (updates) for both the actual
     * database layer as well as the ChangeManager
     * <p/>
     * Warning - This is blocking and could possibly take long
     */
    public void applyBatchChanges() {

        long start = System.currentTimeMillis();


        baseDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Creates run first, then updates, then deletes. An object queued for both create
                // and delete therefore ends up deleted.
                for (T object : creates) {
                    baseDao.create(object);
                    ChangeManager.getInstance().declareClassChange(object.getClass(), Change.CREATE);
                }
                for (T object : updates) {
                    baseDao.update(object);
                    ChangeManager.getInstance().declareClassChange(object.getClass(), Change.UPDATE);
                }
                for (T object : deletes) {
                    baseDao.delete(object);
                    ChangeManager.getInstance().declareClassChange(object.getClass(), Change.DELETE);
                }

                // The queues are cleared only after all three loops finish. If a write throws,
                // every entry stays queued, including ones already written.
                creates.clear();
                updates.clear();
                deletes.clear();
                return null;

            }
        });


        // The time measured includes the ChangeManager calls made inside the batch.
        if (DatabaseManager.LOG_TIMING) {
            long end = System.currentTimeMillis();
            Log.d(TAG, "BATCH WRITE FOR " + baseDao.toString() + " took " + (end - start) + "ms");
        }

    }
}
