package com.valnetia.appdatabase.managed;

/**
 * An abstract base class for creating a many-to-many relationship between two managed objects 
 * @param <A> The first class
 * @param <B> The second class
 */
public abstract class ManyToManyLink<A extends ManagedObject, B extends ManagedObject> extends ManagedObject {

	/**
	 * This class declares no fields of its own; persistence and change declarations are inherited
	 * from ManagedObject.
	 */
	private static final String TAG = ManyToManyLink.class.getSimpleName();
}
