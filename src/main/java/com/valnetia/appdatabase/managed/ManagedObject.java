/*
 * Base class for ORM-mapped rows. Each instance finds its DAO through the lazily cached database
 * helper by its runtime class and persists itself. create, update, safeCreate and delete then
 * declare the change to ChangeManager so listeners of that class are notified. The batch variants
 * use a separate DAO and declare nothing.
 */
package com.valnetia.appdatabase.managed;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.fetch.change.ChangeManager;
import com.valnetia.appdatabase.fetch.change.ChangeManager.Change;
import com.valnetia.appdatabase.orm.DatabaseController;
import com.valnetia.appdatabase.orm.RoamDao;

import java.util.ArrayList;
import java.util.List;

public class ManagedObject {
	private static final String TAG = ManagedObject.class.getSimpleName();

	@DatabaseField(generatedId = true)
	public int managedId;

	private DatabaseController helper;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ManagedObject that = (ManagedObject) o;

		// Equality and hashCode depend only on the generated id, so two unsaved objects of the
		// same class, both with id 0, compare equal.
		if (managedId != that.managedId) return false;

		return true;
	}

	@Override
	public String toString() {
		String superStr = super.toString();
		// Keeps the hash suffix after "@" from Object.toString, giving something like "[Item
		// 5]1b6d3586".
		String[] parts = superStr.split("@");
		StringBuilder s = new StringBuilder();
		s.append("[").append(getClass().getSimpleName()).append(" ").append(managedId).append("]");
		if(parts.length == 2)
			s.append(parts[1]);
		return s.toString();
	}

	@Override
	public int hashCode() {
		return managedId;
	}

	public List<Patch> patches() {
		return new ArrayList<Patch>();
	}

	public void create() {
		getDao().create(this);
		ChangeManager.getInstance().declareClassChange(getClass(), 
				Change.CREATE);
	}

	public void batchCreate() {
		getBatchDao().batchCreate(this);
	}

	public void refresh() {
		getDao().refresh(this);
	}

	public void update() {
		getDao().update(this);
		ChangeManager.getInstance().declareClassChange(getClass(), 
				Change.UPDATE);
	}

	public void batchUpdate() {
		getBatchDao().batchUpdate(this);
	}

	public void safeCreate() {
		getDao().createOrUpdate(this);
		// Declares UPDATE even when createOrUpdate inserted a new row.
		ChangeManager.getInstance().declareClassChange(getClass(), 
				Change.UPDATE);
	}

	public void batchDelete() {
		getBatchDao().batchDelete(this);
	}

	public void delete() {
		getDao().delete(this);
		ChangeManager.getInstance().declareClassChange(getClass(), 
				Change.DELETE);
	}

	public DatabaseController getHelper() {
		if (helper == null)
			helper = DatabaseManager.getInstance().getHelper();
		return helper;
	}

	public abstract class Patch {
		public abstract int version();
		public abstract void apply(SQLiteDatabase db);
		public abstract void revert(SQLiteDatabase db);
	}

	@SuppressWarnings("unchecked")
	public <T extends ManagedObject> RuntimeExceptionDao<T, Integer> getDao() {
		// The cast uses the runtime class, so a subclass gets the DAO for its own table.
		Class<T> c = (Class<T>) getClass();
		return getHelper().getDaoForClass(c);
	}

	@SuppressWarnings("unchecked")
	public <T extends ManagedObject> RoamDao<T, Integer> getBatchDao() {
		Class<T> c = (Class<T>) getClass();
		return getHelper().getRoamDaoForClass(c);
	}

	public static <D> D getItemFromCollection(ForeignCollection<D> c, int i){
		// This is a linear walk: index 2 reads three elements and closes the iterator as soon as
		// the element is found. An out-of-range index returns null after exhausting the iterator.
		CloseableIterator<D> iter = c.closeableIterator();
		for(int n = 0; iter.hasNext(); n++){
			D next = iter.next();
			if(n==i){
				iter.closeQuietly();
				return next;
			}
		}
		return null;
	}
}
