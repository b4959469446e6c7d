// Stand-in for the host platform: the view of a bill: opens on the bill its show parameter names (a copy page on a new
// copy of it), and its controller reloads the data from the show parameter (the stored bill, a copy of it for a copy,
// or a new bill).
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.BillViewPluginProxy;
import kd.bos.bill.IBillView;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.IFormController;

public class BillView extends AbstractFormView implements IBillView {
    public BillView(BillShowParameter showParameter, BillModel model) {
        super(showParameter, model, new BillViewPluginProxy());
        putService(IFormController.class, new IFormController() {
            public IFormView getView() {
                return BillView.this;
            }

            public void loadData() {
                BillView.this.loadData();
            }
        });
    }

    @Override
    public boolean open() {
        Object pkId = ((BillShowParameter)showParameter).getPkId();
        if (pkId != null && !model.isDataLoaded() && !showParameter.getCustomParams().containsKey("iscopy")) {
            ((BillModel)model).load(pkId);
        }
        return super.open();
    }

    /** A new bill; on a copy page, a copy of the bill the show parameter names. */
    @Override
    protected DynamicObject newDataEntity() {
        Object pkId = ((BillShowParameter)showParameter).getPkId();
        DynamicObject source = pkId == null ? null : MemoryStore.get(model.getDataEntityType().getName(), pkId);
        return source != null ? BillModel.copy(source, false) : super.newDataEntity();
    }

    private boolean fillData(Object pkId) {
        if (pkId != null && !showParameter.getCustomParams().containsKey("iscopy")) {
            ((BillModel)model).load(pkId);
            return true;
        }
        model.createNewData(newDataEntity());
        return false;
    }

    /** The host's reload: the data the show parameter names, then afterLoadData or afterCreateNewData, then the client is refreshed. */
    void loadData() {
        model.beginInit();
        boolean loaded = fillData(((BillShowParameter)showParameter).getPkId());
        model.endInit();
        EventObject event = new EventObject(this);
        FormViewPluginProxy proxy = getPluginProxy();
        proxy.fire(loaded ? p -> p.afterLoadData(event) : p -> p.afterCreateNewData(event));
        updateView();
    }
}
