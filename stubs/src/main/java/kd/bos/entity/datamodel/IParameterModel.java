// Stand-in for the host platform: the model of a parameter form, bound to a form and bill type.
package kd.bos.entity.datamodel;

public interface IParameterModel extends IDataModel {
    void setBindFormId(String formId);

    void setBindBillTypeId(Long billTypeId);
}
