// Stand-in for the host platform: the data model of a bill, loaded by primary key.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();

    void setPKValue(Object pkValue);

    void load(Object pkValue);
}
