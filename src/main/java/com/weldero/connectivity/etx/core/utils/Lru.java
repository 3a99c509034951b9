/*
 * Builds synchronized, bounded maps and sets that evict the least recently accessed entry once
 * their size passes maxSize.
 */
package com.weldero.connectivity.etx.core.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Synchronized least-recently-used collections: once full, adding drops the entry used longest ago.
 */
public final class Lru {

    private Lru() {
    }

    public static <K, V> Map<K, V> syncLru(final int maxSize) {
        // Access order (true) makes get refresh an entry. After a put grows the size to maxSize +
        // 1, the eldest entry at the head is dropped.
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        });
    }

    public static <E> Set<E> syncLruSet(int maxSize) {
        return Collections.synchronizedSet(Collections.newSetFromMap(Lru.<E, Boolean>syncLru(maxSize)));
    }
}
