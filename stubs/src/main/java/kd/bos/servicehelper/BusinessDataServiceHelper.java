// Stand-in for the host platform: loads rows from the in-memory store instead of the database.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

/**
 * Loads return copies. The field list is ignored: the whole row is returned. load gives an empty
 * array when nothing matches; loadSingle gives null.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /** orderBy is "field asc" or "field desc". */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = MemoryStore.find(entity, filters, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.find(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.findByPk(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return MemoryStore.findByPk(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
