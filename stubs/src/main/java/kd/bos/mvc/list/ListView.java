// Stand-in for the host platform: the view of a bill list: its model is over the listed bill's entity type, it holds the list grid "billlistap" (whose selection it returns as lookup data), and records each refresh ("refresh", "refreshWithSelected", "tree").
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.AbstractFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.IFormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.form.IFormController;

public class ListView extends AbstractFormView implements IListView {
    private final List<String> refreshes = new ArrayList<>();
    private ITreeListView treeListView;

    public ListView(ListShowParameter showParameter, MainEntityType billType) {
        super(showParameter, new AbstractFormDataModel(billType), new ListViewPluginProxy());
        addControl(new BillList("billlistap"));
        putService(IFormController.class, new ListController(this));
    }

    public List<String> getRefreshes() {
        return refreshes;
    }

    /** A tree list has a tree part (TreeListView); refreshing it is recorded as "tree". */
    public void setTreeListView(boolean tree) {
        treeListView = tree ? new TreeListView(this) : null;
    }

    /** The host hands the operation the rows selected in the list, the focused row and the form id of the listed bills. */
    @Override
    protected void prepareOperation(AbstractOperate operate) {
        if (operate instanceof IFormOperate) {
            ((IFormOperate)operate).setViewBillFormId(((ListShowParameter)showParameter).getBillFormId());
        }
        BillList list = getControl("billlistap");
        operate.setListSelectedData(list.getSelectedRows());
        operate.setListFocusRow(list.getCurrentSelectedRowInfo());
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void clearSelection() {
        ((BillList)getControl("billlistap")).clearSelection();
    }

    public void refresh() {
        refreshes.add("refresh");
    }

    public void refreshWithSelected() {
        refreshes.add("refreshWithSelected");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList)getControl("billlistap")).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        ListSelectedRow focus = ((BillList)getControl("billlistap")).getCurrentSelectedRowInfo();
        return focus == null ? null : focus.getPrimaryKeyValue();
    }

    /** Returns the selected rows to the caller and closes. */
    public void returnLookupData() {
        returnDataToParent(getSelectedRows());
        close();
    }

    /** A user's click on a hyperlink cell of a row: the row gets the focus and the list plug-ins hear it. */
    public HyperLinkClickArgs hyperLinkClick(Object pkId) {
        return request(() -> {
            BillList list = getControl("billlistap");
            list.select(list.getSelectedRows(), new ListSelectedRow(pkId));
            HyperLinkClickArgs args = new HyperLinkClickArgs(list);
            getPluginProxy().fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin)p).billListHyperLinkClick(args);
                }
            });
            return args;
        });
    }

    /** The host asks the list plug-ins for the list's filters before it loads the rows. */
    public kd.bos.form.events.SetFilterEvent fireSetFilter() {
        return request(() -> {
            kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(this, new ArrayList<>());
            getPluginProxy().fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin)p).setFilter(event);
                }
            });
            return event;
        });
    }
}
