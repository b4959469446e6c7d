// Stand-in for the host platform: marks the field holding an entity's last modification time.
package kd.bos.dataentity.metadata;

public interface IModifyTimeProperty extends IDataEntityProperty {
}
