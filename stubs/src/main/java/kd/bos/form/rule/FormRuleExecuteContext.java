// Stand-in for the host platform: what a form rule runs on: the view, its model and the rows the rule touched.
package kd.bos.form.rule;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;

public class FormRuleExecuteContext {
    private final IFormView view;
    private final List<RowDataEntity> dataEntities;

    public FormRuleExecuteContext(IFormView view, List<RowDataEntity> dataEntities) {
        this.view = view;
        this.dataEntities = dataEntities;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public List<RowDataEntity> getDataEntities() {
        return dataEntities;
    }
}
