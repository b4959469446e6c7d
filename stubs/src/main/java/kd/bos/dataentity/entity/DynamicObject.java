// Stand-in for the host platform: an entity of a DynamicObjectType, one value slot per property, looked up by name ignoring case.
package kd.bos.dataentity.entity;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private Object[] values;
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicProperty) {
                values[property.getOrdinal()] = ((DynamicProperty)property).createDefaultValue(this);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return dataEntityState.getFromDatabase();
    }

    public void setFromDatabase(boolean fromDatabase) {
        dataEntityState.setFromDatabase(fromDatabase);
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public boolean containsProperty(String name) {
        return type.findProperty(name) != null;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty property = type.findProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return property;
    }

    private void grow() {
        if (values.length < type.getProperties().size()) {
            Object[] grown = new Object[type.getProperties().size()];
            System.arraycopy(values, 0, grown, 0, values.length);
            for (int i = values.length; i < grown.length; i++) {
                IDataEntityProperty property = type.getProperties().get(i);
                if (property instanceof DynamicProperty) {
                    grown[i] = ((DynamicProperty)property).createDefaultValue(this);
                }
            }
            values = grown;
        }
    }

    public Object get(IDataEntityProperty property) {
        grow();
        return values[property.getOrdinal()];
    }

    /** A property's value; a dotted name ("bizappid.id") walks through the referenced object. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.findProperty(name) == null && type.findProperty(name.substring(0, dot)) != null) {
            Object reference = get(name.substring(0, dot));
            return reference instanceof DynamicObject ? ((DynamicObject)reference).get(name.substring(dot + 1)) : null;
        }
        return get(property(name));
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal));
    }

    public void set(IDataEntityProperty property, Object value) {
        grow();
        values[property.getOrdinal()] = value;
    }

    public void set(String name, Object value) {
        set(property(name), value);
    }

    public void set(int ordinal, Object value) {
        set(type.getProperties().get(ordinal), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date)get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString)value;
        }
        LocaleString text = new LocaleString();
        if (value != null) {
            text.setLocaleValue(value.toString());
        }
        return text;
    }

    public Object getPkValue() {
        ISimpleProperty primaryKey = type.getPrimaryKey();
        return primaryKey == null ? null : get(primaryKey);
    }

    public void setPkValue(Object value) {
        ISimpleProperty primaryKey = type.getPrimaryKey();
        if (primaryKey != null) {
            set(primaryKey, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(type.getName())).append('{');
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = get(property);
            if (!(value instanceof DynamicObjectCollection)) {
                text.append(property.getName()).append('=')
                        .append(value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value).append(' ');
            }
        }
        return text.append('}').toString();
    }
}
