// Stand-in for the host platform: one way of running a list's QueryBuilder.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IQuery {
    DynamicObjectCollection getData(QueryBuilder queryBuilder);

    QueryResult getQueryResult();

    /** The ids of the groups below the group of the long number (stored rows of the group field's entity whose "longnumber" starts with it and "."). */
    default java.util.List<String> getChildsId(kd.bos.entity.property.GroupProp groupProp, String longNumber) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        kd.bos.orm.query.QFilter below = new kd.bos.orm.query.QFilter("longnumber", "like", longNumber + ".%");
        for (kd.bos.dataentity.entity.DynamicObject group : kd.bos.data.MemoryStore.query(groupProp.getBaseEntityId(), below)) {
            ids.add(String.valueOf(group.getPkValue()));
        }
        return ids;
    }
}
