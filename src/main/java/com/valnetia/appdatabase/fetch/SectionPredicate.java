/*
 * Maps an item to its section number; DatabaseFetch stores negative numbers under section 0.
 */
package com.valnetia.appdatabase.fetch;

public interface SectionPredicate<T> {
	public int getSectionForItem(T t);
}
