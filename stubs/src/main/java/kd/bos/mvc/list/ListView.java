// Stand-in for the host platform: the view of a list form; its grid is the BillList "billlistap", whose selection it returns as lookup data.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class ListView extends AbstractFormView implements IListView {
    public static final String BILL_LIST = "billlistap";

    public ListView(ListShowParameter showParameter, IDataModel model) {
        super(showParameter, model);
    }

    private BillList billList() {
        return getControl(BILL_LIST);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return billList() == null ? new ListSelectedRowCollection() : billList().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return billList() == null ? null : billList().getFocusRowPkId();
    }

    /** Returns the selected rows to the caller and closes. */
    public void returnLookupData() {
        returnDataToParent(getSelectedRows());
        close();
    }

    /** A user's click on a hyperlink cell of a row (the host's part): the row gets the focus and the list plug-ins hear it. */
    public HyperLinkClickArgs hyperLinkClick(String fieldName, Object pkId) {
        BillList list = billList();
        list.setFocusRowPkId(pkId);
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, fieldName, pkId);
        for (IFormPlugin plugin : getPluginProxy().getPlugIns()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin)plugin).billListHyperLinkClick(args);
            }
        }
        return args;
    }
}
