// Stand-in for the host platform: a flex (auxiliary dimension) field of one flex type.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private String flexTypeId;
    private boolean multiFillable;

    public FlexProp(String name) {
        setName(name);
    }

    public String getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(String flexTypeId) {
        this.flexTypeId = flexTypeId;
    }

    public boolean isMultiFillable() {
        return multiFillable;
    }
}
