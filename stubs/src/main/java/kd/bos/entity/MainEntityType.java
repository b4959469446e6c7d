// Stand-in for the host platform: the main entity of a form; findProperty also finds the fields of its entries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = super.findProperty(name);
        if (property != null) {
            return property;
        }
        for (EntityType type : getAllEntities().values()) {
            if (type != this && (property = type.getProperties().get(name)) != null) {
                return property;
            }
        }
        return null;
    }

    private final PermissionControlType permissionControlType = new PermissionControlType();

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    /** The header field marked as creation time, or null. */
    public kd.bos.dataentity.metadata.ICreateTimeProperty getCreateTimeProperty() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof kd.bos.dataentity.metadata.ICreateTimeProperty) {
                return (kd.bos.dataentity.metadata.ICreateTimeProperty)property;
            }
        }
        return null;
    }

    /** The header field marked as last modification time, or null. */
    public kd.bos.dataentity.metadata.IModifyTimeProperty getModifyTimeProperty() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof kd.bos.dataentity.metadata.IModifyTimeProperty) {
                return (kd.bos.dataentity.metadata.IModifyTimeProperty)property;
            }
        }
        return null;
    }

    private String userOption;
    private String mainOrg;

    /** The field of the entity's main org, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The form id of the entity's user option form. */
    public String getUserOption() {
        return userOption;
    }

    public void setUserOption(String userOption) {
        this.userOption = userOption;
    }

    public EntityType getEntity(String name) {
        for (EntityType type : getAllEntities().values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
