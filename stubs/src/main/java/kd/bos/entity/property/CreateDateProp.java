// Stand-in for the host platform: the creation-time field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICreateTimeProperty;

public class CreateDateProp extends DateTimeProp implements ICreateTimeProperty {
    public CreateDateProp(String name) {
        super(name);
    }
}
