// Stand-in for the host platform: the row type of an entry; rows carry "id" and "seq".
package kd.bos.entity;

import kd.bos.entity.property.IntegerProp;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
        addProperty(new IntegerProp("seq"));
    }
}
