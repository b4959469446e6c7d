// Stand-in for the host platform: the type of a referenced entity as a reference field loads it, with its number field.
package kd.bos.entity;

public class RefEntityType extends MainEntityType {
    public RefEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }
}
