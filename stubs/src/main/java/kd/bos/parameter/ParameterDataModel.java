// Stand-in for the host platform: the plain model of a parameter form, remembering the form and bill type it is bound to.
package kd.bos.parameter;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IParameterModel;

public class ParameterDataModel extends AbstractFormDataModel implements IParameterModel {
    private String bindFormId;
    private Long bindBillTypeId;

    public ParameterDataModel(MainEntityType type) {
        super(type);
    }

    public String getBindFormId() {
        return bindFormId;
    }

    public void setBindFormId(String bindFormId) {
        this.bindFormId = bindFormId;
    }

    public Long getBindBillTypeId() {
        return bindBillTypeId;
    }

    public void setBindBillTypeId(Long bindBillTypeId) {
        this.bindBillTypeId = bindBillTypeId;
    }
}
