// Stand-in for the host platform: an entity of designer metadata (the main entity or an entry) holding its items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public abstract class Entity<T> extends EntityItem<T> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
