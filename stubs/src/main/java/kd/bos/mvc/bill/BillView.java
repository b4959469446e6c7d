// Stand-in for the host platform: the view of a bill.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;

public class BillView extends AbstractFormView {
    public BillView(FormShowParameter showParameter, IDataModel model) {
        super(showParameter, model);
    }
}
