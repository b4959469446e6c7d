// Stand-in for the host platform: a field of an entity named by a (dotted) path, for filters; null when the path names none; it knows the property of the path's first part.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {
    private final String fieldName;
    private final IDataEntityProperty property;

    private FilterField(String fieldName, IDataEntityProperty property) {
        this.fieldName = fieldName;
        this.property = property;
    }

    public static FilterField create(MainEntityType type, String fieldName) {
        IDataEntityProperty property = type == null ? null : type.findProperty(fieldName.split("\\.")[0]);
        return property == null ? null : new FilterField(fieldName, property);
    }

    public IDataEntityProperty getFieldProp() {
        return property;
    }
}
