// Stand-in for the host platform: marks the field holding an entity's creation time.
package kd.bos.dataentity.metadata;

public interface ICreateTimeProperty extends IDataEntityProperty {
}
