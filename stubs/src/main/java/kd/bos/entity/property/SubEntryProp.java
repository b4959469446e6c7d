// Stand-in for the host platform: the property that holds a sub-entry's rows inside an entry row.
package kd.bos.entity.property;

import kd.bos.entity.SubEntryType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, SubEntryType itemType) {
        super(name, itemType);
    }
}
