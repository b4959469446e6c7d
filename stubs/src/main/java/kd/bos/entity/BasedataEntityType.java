// Stand-in for the host platform: the main entity of base data, with its number and name fields and its master id settings.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty = "number";
    private String nameProperty = "name";
    private String masteridPropName = "masterid";
    private int masteridType;
    private String entityTypeId;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public String getMasteridPropName() {
        return masteridPropName;
    }

    public int getMasteridType() {
        return masteridType;
    }

    /** The id of the entity's metadata; its number when none was set. */
    public String getEntityTypeId() {
        return entityTypeId == null ? getName() : entityTypeId;
    }
}
