// Stand-in for the host platform: the base of list plug-ins; adds the list's hooks to the form plug-in and reads the
// list view's selection and focus row.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView)getView()).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((IListView)getView()).getFocusRowPkId();
    }
}
