// Stand-in for the host platform: a string primary-key field.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
