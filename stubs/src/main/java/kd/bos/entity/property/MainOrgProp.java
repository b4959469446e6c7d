// Stand-in for the host platform: the main organisation field of a bill, with its organisation function.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainOrgProp extends BasedataProp {
    private String orgFunc;

    public MainOrgProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
