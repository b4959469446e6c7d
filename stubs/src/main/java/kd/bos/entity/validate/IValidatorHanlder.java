// Stand-in for the host platform: a field that can tell an empty value.
package kd.bos.entity.validate;

public interface IValidatorHanlder {
    IValueComparator getValueComparator();
}
