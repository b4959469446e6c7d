// Stand-in for the host platform: a property referring to another entity (base data).
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
