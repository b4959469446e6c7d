// Stand-in for the host platform: a field's handling flags; here whether it may be batch filled.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isMultiFillable();
}
