package com.brivitra.patientengagement.todo.models;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A static single-context cache shared across the process. It is not synchronized.
 */
public final class ContextCache {
    /**
     * Keys are stored uppercased with Locale.US, so lookups are case-insensitive and do not change
     * with the device locale.
     */
    private static Map<String, Object> store = new HashMap<>();
    private static String contextId;

    /**
     * Stores data in the ContextCache using the given key and context ID.
     *
     * If the given context ID does not match the internal context ID, the ContextCache will be
     * cleared and updated to reflect the given context ID.
     *
     * @param key serves as the key to the data being stored
     * @param data the data to be stored
     * @param contextId the context ID to compare to the internal contextID
     * @return true if the passed in data overwrites data already set in the cache, false otherwise
     */
    public static boolean putValue(String key, Object data, String contextId) {
        //If the contextId's don't match then the context has changed, so clear the cache.
        if(ContextCache.contextId != null && !ContextCache.contextId.equals(contextId)) {
            ContextCache.clearAll();
        }

        // A null contextId is stored as-is. After that, the next call with any context leaves the
        // cache in place.
        ContextCache.contextId = contextId;

        //uppercase keys for case-insensitivity
        return store.put(key.toUpperCase(Locale.US), data) != null;
    }

    /**
     * Gets data from the ContextCache using the given key.
     *
     * If the given context ID does not match the internal context ID, the ContextCache will be
     * cleared.
     *
     * @param key the key to the data being retrieved
     * @param contextId the context ID to compare to the internal contextID
     */
    public static Object getValue(String key, String contextId) {
        //If the contextId's don't match then the context has changed, so clear the cache.
        if(ContextCache.contextId != null && !ContextCache.contextId.equals(contextId)) {
            ContextCache.clearAll();
            // A read under a different context wipes the cache but does not adopt the new ID, so
            // every later read with it also clears and returns null until the next put.
            return null;
        }

        //uppercase keys for case-insensitivity
        return store.get(key.toUpperCase(Locale.US));
    }

    /**
     * Clears the ContextCache.
     */
    public static void clearAll() {
        store.clear();
    }
}
