// Stand-in for the host platform: ids from one process-wide increasing counter instead of the database.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    /** A new id; the entity name is not used. */
    public static long genLongId(String entity) {
        return NEXT_ID.incrementAndGet();
    }
}
