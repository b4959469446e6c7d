// Stand-in for the host platform: a multi-select base data field; its value is the collection of the chosen base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;
    private String orgFunc;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType) {
        super(name, itemType);
    }
}
