/*
 * Builds SQL command strings; AddTable starts a CREATE TABLE statement and closes its parenthesis
 * on build.
 */
package com.valnetia.appdatabase.util;

/**
 * Utility class for constructing SQL queries and commands
 */
public class SQLBuilder {

    private static final String TAG = "SQLBuilder";
    public static final String STRING = "STRING";
    public static final String BOOL = "BOOL";
    public static final String INTEGER = "INT";

    private SQLBuilder() {};

    public static class AddTable {
        private String query;
        private boolean built;

        private AddTable(String tableName) {
            built = false;
            query = "CREATE TABLE " + tableName + "(";
        }

        /**
         * The built flag stops a second closing parenthesis from being added, so for table "t"
         * every call returns "CREATE TABLE t()".
         */
        public String build() {
            if (!built) {
                built = true;
                query = query + ")";
            }

            return query;
        }
    }

}
