// Stand-in for the host platform: a base data field whose entity is chosen by another field (the type field).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public ItemClassProp() {
    }

    public ItemClassProp(String name, DynamicObjectType complexType, String typePropName) {
        super(name, complexType);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
