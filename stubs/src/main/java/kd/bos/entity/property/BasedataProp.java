// Stand-in for the host platform: a field referring to one base data object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private String displayProp;

    public BasedataProp() {
    }

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
        this.baseEntityId = complexType == null ? null : complexType.getName();
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The referenced object's number and name, as the field binds them. */
    public Object getBindingBasedataValue(kd.bos.dataentity.entity.DynamicObject value, String displayProp) {
        if (value == null) {
            return null;
        }
        kd.bos.entity.BasedataEntityType type = getComplexType() instanceof kd.bos.entity.BasedataEntityType
                ? (kd.bos.entity.BasedataEntityType)getComplexType() : null;
        String number = type == null ? "number" : type.getNumberProperty();
        String name = type == null ? "name" : type.getNameProperty();
        return new Object[] {value.containsProperty(number) ? value.get(number) : null,
                value.containsProperty(name) ? value.get(name) : null};
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

}
