package com.evdelix.apimanager;

import java.util.Date;
import java.util.HashMap;

/**
 * This class is an improved method of creating an API Param structure for a post/get/... Call.
 * Without using this class if you still would like to build your own HashMap there are a collection
 * of utility methods in "APITools".
 *
 * Additionally due to the implicitly typed nature of this collecting class it is often better to
 * use explicit casting when retrieving your object out from the HashMap.
 */
public class APIParams extends HashMap<Object,Object> {

    private static final String NULL_STRING = "null";

    private static final String TAG = "APIParams";

    public APIParams() { }

    public APIParams(Object key, Object value) { put(key, value); }

    /**
     * A two-argument call resolves to the (key, value) constructor instead, so a null value is
     * stored there. Here, an odd count drops the last key with a warning.
     */
    public APIParams(Object... objects) {
        if (objects.length % 2 != 0) {
            ALog.e("Warning: Unbalanced API key values!");
        }
        Object key = null;
        for (Object obj : objects) {
            // A null entry ends the key value list.
            if (obj == null) break;
            if (key == null)  { key = obj; }
            else { put(key,obj); key = null; }
        }
    }

    /**
     * Make a single key value pair.
     * @param key The key for this key value pair.
     * @param value The value for this key value pair.
     * @return Returns a new instance of APIParams.
     */
    public static APIParams make(Object key, Object value) { return new APIParams(key, value);  }

    /**
     * Easy Methods to build a list...
     */
    public APIParams with(Object key, Object value) { put(key, value); return this; }

    /**
     * Optionally set a parameter, prevents invalid parameter values being added.
     * e.g. if you provide a null value it will not be set.
     */
    public APIParams withOpt(Object key, Object value) { if (!isNullParam(value)) put(key, value); return this; }

    /** Optionally set a parameter. */
    public APIParams withOpt(boolean check, Object key, Object value) { if (check) put(key, value); return this;  }

    /**
     * Empty api params constructed with
     * @param offset the offset of this call
     * @param limit  the limit of this call
     * @return Returns a new instance of APIParams containing the limit and offset.
     */
    public static APIParams makeOffLim(int offset, int limit) { return new APIParams().offlim(offset, limit); }

    // Enables fluid appending of offset/limit values.
    public APIParams offlim(int offset, int limit) { super.put("offset", offset); super.put("limit", limit); return this; }

    @Override
    public Object put(Object k, Object v) {
        // Every put path, including with and the constructors, stores a Date as
        // APITools.dateString text.
        if (v instanceof Date) return super.put(k, APITools.dateString((Date) v));
        else return super.put(k, v);
    }

    /**
     * Check a possible parameter value. Only intended to catch nulls etc. should be used before
     * putting objects into the API parameters.
     */
    public static boolean isNullParam(Object param) {
        if (param == null) return true;
        if (param instanceof String) {
            if (((String) param).length() == 0) return true;
        }
        // The literal text "null" counts as null as well as null itself and "".
        return NULL_STRING.equals(param);
    }

}
