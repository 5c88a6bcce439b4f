/*
 * Lets callers add clauses to the query builder before the query is prepared;
 * runQueryWithPredicate treats a null predicate as every row.
 */
package com.valnetia.appdatabase.fetch;

import com.j256.ormlite.stmt.QueryBuilder;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.sql.SQLException;

public interface Predicate<T extends ManagedObject> {

	public void with(QueryBuilder<T, Integer> qb) throws SQLException;

}
