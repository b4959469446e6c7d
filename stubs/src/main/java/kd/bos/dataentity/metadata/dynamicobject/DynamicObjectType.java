// Stand-in for the host platform: a dynamic entity type built in code; properties keep their order and are found by name ignoring case.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private boolean dbIgnore;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a property at the end; it learns its parent and ordinal. */
    public <T extends IDataEntityProperty> T addProperty(T property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty)property).attach(this, properties.size());
        }
        properties.add(property);
        return property;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty)properties.get(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty id = properties.get("id");
        return id instanceof ISimpleProperty ? (ISimpleProperty)id : null;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** A copy with its own property list, so properties added to it leave this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType)super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
