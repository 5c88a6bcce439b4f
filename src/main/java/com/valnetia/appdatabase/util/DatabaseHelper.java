package com.valnetia.appdatabase.util;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.valnetia.appdatabase.managed.ManagedObject;

import java.sql.SQLException;

/**
 * Helper class for common Database Operations
 */
public class DatabaseHelper {

    private static final String TAG = "DatabaseHelper";

    public static final String SUFFIX_ID = "_id";

    /**
     * Creates a 'where' clause usable by queries and data behavior
     * This clause allows delegates (starting with parentId)
     * May require that the column is 'foreign' (one to many)
     *
     * @param query       - The current query Builder to add query items to
     * @param parentId    - The parent's field name (the column is this plus "_id")
     * @param forParent   - The owner object (Ex an account for a task)
     * @param <T>         - Type of object
     * @param <ID>        - Type of ID
     * @return - the 'where' clause
     * @throws SQLException - exception for creating the 'where' query
     */

    public static <T, ID> Where<T, ID> objectQuery(QueryBuilder<T, ID> query, String parentId,
                                               ManagedObject forParent) throws SQLException {
        // A null or empty parentId, or a null parent, gives an unfiltered where() that matches
        // every row.
        if (parentId == null || parentId.length() == 0) {
            return query.where();
        } else {
            if (forParent == null) {
                return query.where();
            } else {
                // The column is the field name plus "_id". For example, parentId "account"
                // compares account_id with the parent's managedId.
                return query.where().eq(parentId + SUFFIX_ID, forParent.managedId);
            }
        }
    }


}
