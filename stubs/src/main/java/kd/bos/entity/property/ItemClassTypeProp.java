// Stand-in for the host platform: the type field of a multi-class base data field; its value names the entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class ItemClassTypeProp extends FieldProp {
    /** The entity type the type value names, or null. */
    public IDataEntityType getItemType(String typeName) {
        return EntityMetadataCache.contains(typeName) ? EntityMetadataCache.getDataEntityType(typeName) : null;
    }
}
