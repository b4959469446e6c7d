// Stand-in for the host platform: a property of a dynamic type; reads and writes the entity's value slot.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private LocaleString displayName;
    private Class<?> propertyType = Object.class;
    private Object defaultValue;
    private IDataEntityType parent;
    private int ordinal = -1;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        if (propertyType != null) {
            this.propertyType = propertyType;
        }
    }

    void attach(IDataEntityType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setDefValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    private boolean dbIgnore;

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** A new entity's initial value of this property. */
    public Object createDefaultValue(DynamicObject owner) {
        return defaultValue;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject)dataEntity).get(this);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject)dataEntity).set(this, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
