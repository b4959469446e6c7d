// Stand-in for the host platform: a base data field whose entity is chosen by another field (the type field).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }
}
