// Stand-in for the host platform: the view of a bill list: its model is over the listed bill's entity type, it holds the list grid "billlistap" (whose selection it returns as lookup data) and the toolbar "toolbarap" (whose item clicks reach the list plug-ins), records each refresh ("refresh", "refreshWithSelected", "tree"), and shows a page (showPage: data provider, rows, packaged cells).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.AbstractFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.IFormOperate;
import kd.bos.form.plugin.IFormPlugin;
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
    private IListDataProvider dataProvider;
    private final List<Map<String, Object>> page = new ArrayList<>();

    public ListView(ListShowParameter showParameter, MainEntityType billType) {
        super(showParameter, new AbstractFormDataModel(billType), new ListViewPluginProxy());
        addControl(new BillList("billlistap"));
        addControl(new Toolbar("toolbarap") {
            /** The list's toolbar: each list plug-in hears an item click too (once, when it did not register). */
            @Override
            protected List<ItemClickListener> itemClickListeners() {
                List<ItemClickListener> listeners = super.itemClickListeners();
                for (IFormPlugin plugin : getPluginProxy().getPlugIns()) {
                    if (plugin instanceof AbstractListPlugin && !listeners.contains(plugin)) {
                        listeners.add((AbstractListPlugin)plugin);
                    }
                }
                return listeners;
            }
        });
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
            fireList(p -> p.billListHyperLinkClick(args));
            return args;
        });
    }

    /** The host asks the list plug-ins for the list's filters (the filter panel's conditions) before it loads the rows. */
    public kd.bos.form.events.SetFilterEvent fireSetFilter() {
        return request(() -> {
            BillList list = getControl("billlistap");
            kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(this,
                    new ArrayList<>(list.generalFilterParameter().getQFilters()));
            fireList(p -> p.setFilter(event));
            return event;
        });
    }

    private void fireList(Consumer<AbstractListPlugin> hook) {
        getPluginProxy().fire(p -> {
            if (p instanceof AbstractListPlugin) {
                hook.accept((AbstractListPlugin)p);
            }
        });
    }

    /**
     * The host shows a page of the list (the stand-in has no default data provider: the caller gives the one the list
     * form declares). The list plug-ins may replace it (beforeCreateListDataProvider); it is given the listed entity
     * and, as list fields, the columns that are its fields, and reads rows start..start+limit; the plug-ins see the
     * page (beforePackageData) and format each row's cell of each column (packageData). Kept: getPage, getDataProvider.
     */
    public void showPage(IListDataProvider declared, int start, int limit, String... columns) {
        request(() -> {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this, declared);
            fireList(p -> p.beforeCreateListDataProvider(args));
            dataProvider = args.getListDataProvider();
            MainEntityType type = model.getDataEntityType();
            dataProvider.setEntityType(type);
            List<ListField> fields = new ArrayList<>();
            for (String column : columns) {
                if (type.findProperty(column) != null) {
                    fields.add(new ListField(column));
                }
            }
            dataProvider.setListFields(fields);
            DynamicObjectCollection rows = dataProvider.getData(start, limit);
            BeforePackageDataEvent pageEvent = new BeforePackageDataEvent(this, rows);
            fireList(p -> p.beforePackageData(pageEvent));
            page.clear();
            for (DynamicObject row : rows) {
                Map<String, Object> cells = new LinkedHashMap<>();
                for (String column : columns) {
                    PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(column), row,
                            row.containsProperty(column) ? row.get(column) : null);
                    fireList(p -> p.packageData(cell));
                    cells.put(column, cell.getFormatValue());
                }
                page.add(cells);
            }
        });
    }

    /** The last page shown: per row, each column's packaged cell. */
    public List<Map<String, Object>> getPage() {
        return page;
    }

    /** The data provider the last page was read from. */
    public IListDataProvider getDataProvider() {
        return dataProvider;
    }
}
