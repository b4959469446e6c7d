// Stand-in for the host platform: the parameter of an operation that works on one entry.
package kd.bos.metadata.entity.operation;

public class EntryOpParameter {
    private Object entryId;

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }
}
