// Stand-in for the host platform: tells whether a field value counts as empty.
package kd.bos.entity.validate;

public interface IValueComparator {
    boolean compareValue(Object value);
}
