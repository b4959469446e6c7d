// Stand-in for the host platform: a field referring to several base data objects.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    public MulBasedataProp() {
    }
}
