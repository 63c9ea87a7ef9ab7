// Stand-in for the host platform: an in-memory map with expiry times instead of the distributed cache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** The value, or null when absent or expired. */
    public Object get(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (System.currentTimeMillis() >= e.expiresAt) {
            entries.remove(key, e);
            return null;
        }
        return e.value;
    }

    public void put(String key, Object value, int seconds) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    public void remove(String key) {
        entries.remove(key);
    }

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
