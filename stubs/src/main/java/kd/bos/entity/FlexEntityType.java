// Stand-in for the host platform: the entity type of one flex field's data: one field per flex property, in the order given.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.flex.FlexProperty;

public class FlexEntityType extends BasedataEntityType {
    private final List<FlexProperty> flexProperties = new ArrayList<>();

    public FlexEntityType(String name) {
        super(name);
    }

    public List<FlexProperty> getFlexProperties() {
        return flexProperties;
    }
}
