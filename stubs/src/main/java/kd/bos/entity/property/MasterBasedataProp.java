// Stand-in for the host platform: the master id field of base data, referring to the master entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MasterBasedataProp extends BasedataProp {
    public MasterBasedataProp() {
    }

    public MasterBasedataProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
