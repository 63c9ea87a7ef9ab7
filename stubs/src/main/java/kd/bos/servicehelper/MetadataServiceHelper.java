// Stand-in for the host platform: an entity exists when the in-memory store knows it.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.stub.MemoryStore;

public class MetadataServiceHelper {

    /** Known when the data file lists the entity or a row of it was saved; otherwise throws. */
    public static MainEntityType getDataEntityType(String name) {
        if (name == null || !MemoryStore.knows(name)) {
            throw new KDBizException("实体不存在: " + name);
        }
        return new MainEntityType(name);
    }
}
