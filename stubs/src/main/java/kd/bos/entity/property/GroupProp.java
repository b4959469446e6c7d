// Stand-in for the host platform: the group field of a base data list (a reference to the group entity), with the database type of its values.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupProp extends BasedataProp {
    private int dbType = -5;

    public GroupProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }

    /** java.sql.Types of the stored value: -5 (BIGINT) by default, 12 (VARCHAR) for text ids. */
    public int getDbType() {
        return dbType;
    }
}
