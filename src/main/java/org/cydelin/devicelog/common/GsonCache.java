package org.cydelin.devicelog.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Serialized -> Deserialized object map (cache)
 */
public class GsonCache<T> {
    private final Map<String, T> cache = new HashMap<String, T>();
    private Class<T> c;

    public GsonCache(Class<T> c) {
        this.c = c;
    }

    /**
     * Deserialize object and remember the result
     */
    public T get(String value) {
        // Cached objects are shared, so changing one alters what later calls return. A null result
        // is not remembered and is parsed again.
        T r = cache.get(value);
        if (r == null) {
            r = JsonFormatter.deserialize(value, c);
            cache.put(value, r);
        }
        return r;
    }
}
