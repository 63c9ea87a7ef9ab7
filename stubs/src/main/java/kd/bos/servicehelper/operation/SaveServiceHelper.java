// Stand-in for the host platform: saves rows into the in-memory store (insert or replace by id).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryStore;

public class SaveServiceHelper {

    /** Saves each row; a row without id gets a new one. Returns the given rows. */
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            MemoryStore.save(row);
        }
        return rows;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }

    public static void update(DynamicObject row) {
        MemoryStore.save(row);
    }
}
