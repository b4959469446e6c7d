// Stand-in for the host platform: one flex data record (a combination of flex property values) and its id once saved.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class FlexEntireData {
    private MainEntityType flexEntityType;
    private DynamicObject flexData;
    private Long id;

    public void setFlexData(MainEntityType flexEntityType, DynamicObject flexData) {
        this.flexEntityType = flexEntityType;
        this.flexData = flexData;
    }

    public DynamicObject getFlexData() {
        return flexData;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
