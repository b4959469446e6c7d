// Stand-in for the host platform: the data access object over the in-memory store.
package kd.bos.orm;

import kd.bos.data.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, Object pk) {
        return pk != null && MemoryStore.get(entityName, pk) != null;
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.query(entityName, filters).isEmpty();
    }
}
