package org.cydelin.devicelog.common;

import java.util.HashMap;
import java.util.Map;

/**
 * List of Gson caches (Serialized -> Deserialized object maps)
 */
public class GsonCaches {
    private final Map<Class<?>, GsonCache<?>> caches = new HashMap<Class<?>, GsonCache<?>>();

    /**
     * @param type Type of objects
     * @param <T> Type of objects
     * @return cache for objects type T
     */
    public <T> GsonCache<T> get(Class<T> type) {
        // The cast holds because each cache is stored only under the class it was created for.
        // Entries are never removed.
        GsonCache<T> r = (GsonCache<T>) caches.get(type);
        if (r == null) {
            r = new GsonCache<T>(type);
            caches.put(type, r);
        }
        return r;
    }
}
