/*
 * Customises an audit-log list view: a toolbar "compare" item opens a non-modal comparison form
 * for exactly two selected log rows, and the "viewdetails" operation is intercepted to open a
 * modal detail form for the first selected row. Both child forms receive the "aduitLog" custom
 * parameter only when this view was itself opened with "esAduitLog". While the list renders a
 * page, beforePackageData first loads the organisation names for that page into orgNames, and
 * packageData then reads that map cell by cell, so the two must run in that order. When the list
 * is backed by an ESDataProvider, that provider is swapped for a wrapper carrying the same date
 * range and search.
 */
package kd.bos.form.plugin.aduitlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.logbill.ESDataProvider;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ViewLogDetailsListPlugin extends AbstractListPlugin {

    private static final String TOOLBARAP = "toolbarap";
    /**
     * Item key of the toolbar button that starts compare().
     */
    private static final String COMPARE_VALUE = "compare";
    //列表ap
    private static final String BILLLISTAP = "billlistap";
    //对比窗口标识
    private static final String AL_DATA_COMPASISON = "al_data_compasison";
    /**
     * Custom-parameter key under which compare() passes the list of selected primary keys to the
     * comparison form.
     */
    private static final String SELECTROWS = "selectRows";
    //查看详情   标识
    private static final String VIEWDETAILS_VALUE = "viewdetails";
    //查看详情    标识
    private static final String BOS_ADUIT_LOG_DETAIL = "bos_aduit_log_detail";
    //日志主键   标识
    private static final String PKID = "pkId";
    //修改类型   标识
    private static final String MODIFYBILLID = "modifybillid";
    //国际化标识
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    // 组织信息集合
    private Map<Long, Object> orgNames = new HashMap<>(6);

    /**
     *  注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        //注册页面toolbar  点击监听
        this.addItemClickListeners(TOOLBARAP);
        super.registerListener(e);
    }

    /**
     * toolbar 事件监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // compare() runs before super.itemClick, so the base class still handles every item,
        // including this one.
        boolean isCompare = COMPARE_VALUE.equals(key);
        //触发对应的执行类
        if (isCompare) {
            compare();
        }
        super.itemClick(evt);
    }

    /**
     * 数据对比
     */
    private void compare() {
        BillList billlistap = (BillList)this.getControl(BILLLISTAP);
        //获得列表选中行数据
        ListSelectedRowCollection selectRows = billlistap.getSelectedRows();
        // Keys are collected before the count is checked, but they are only used once exactly two
        // rows are confirmed.
        List<Object> selectRowsList = new ArrayList<>(10);
        for(ListSelectedRow listSelectedRow: selectRows){
            selectRowsList.add(listSelectedRow.getPrimaryKeyValue());
        }
        // Only a selection of exactly two rows proceeds. For example, with one or three rows
        // selected, the tip is shown and no form opens.
        if(selectRows.size()!=2){
            //必须选择两条日志数据
            this.getView().showTipNotification(ResManager.loadKDString("请选择两条数据进行对比。",
                "ViewLogDetailsListPlugin_0", BOS_FORM_BUSINESS));
            return ;
        }
        FormShowParameter fsp=new FormShowParameter();
        //表单ID
        fsp.setFormId(AL_DATA_COMPASISON);
        //设置窗口显示类型为非模态框
        fsp.getOpenStyle().setShowType(ShowType.NonModal);
        //设置自定义参数
        fsp.setCustomParam(SELECTROWS, selectRowsList);

        // The flag is passed on only when it is exactly the string "esAduitLog". This keeps the
        // comparison form on the same log source as this list.
        Object esAduitLog = this.getView().getFormShowParameter().getCustomParam("aduitLog");
        if(esAduitLog!=null && "esAduitLog".equals(esAduitLog)){
            fsp.setCustomParam("aduitLog", "esAduitLog");
        }
        // 显示子页面
        this.getView().showForm(fsp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if ((source instanceof FormOperate)) {
            FormOperate operate = (FormOperate) source;
            String operateKey = operate.getOperateKey();
            // The selected keys are read for every FormOperate but are used only by the
            // viewdetails branch.
            Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
            List<Object> pkId= Arrays.asList(pks);
            if(VIEWDETAILS_VALUE.equals(operateKey)){
                viewDetails(pkId);
                // Cancelling after the detail form is shown stops the platform from running its
                // own viewdetails operation.
                args.setCancel(true);
            }
        }
    }

    /**
     * Only pkId.get(0) is used, so the list must be non-empty, and any extra selected rows are
     * ignored.
     */
    private void viewDetails(List<Object> pkId) {
        FormShowParameter fsp=new FormShowParameter();
        //表单ID
        fsp.setFormId(BOS_ADUIT_LOG_DETAIL);
        //设置窗口显示类型为模态框
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        //设置自定义参数
        fsp.setCustomParam(PKID, pkId.get(0));

        // The same "esAduitLog" forwarding as in compare(), so the detail form reads from the same
        // source.
        Object esAduitLog = this.getView().getFormShowParameter().getCustomParam("aduitLog");
        if(esAduitLog!=null && "esAduitLog".equals(esAduitLog)){
            fsp.setCustomParam("aduitLog", "esAduitLog");
        }
        // 显示子页面
        this.getView().showForm(fsp);
    }

    /**
     * 列表单元格事件
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // The event source is the column being formatted, and its key selects which rule applies.
        ColumnDesc columnDesc = (ColumnDesc) e.getSource();
        //获得列名
        if(MODIFYBILLID.equals(columnDesc.getKey())){
            // The formatted value must be a non-null String. Its last character picks the label:
            // "12+" becomes 新增, "12-" becomes 删除, and any other value becomes 修改.
            String v =(String)e.getFormatValue();
            if(v.endsWith("+")){
                e.setFormatValue(ResManager.loadKDString("新增","ViewLogDetailsListPlugin_1",BOS_FORM_BUSINESS));
            }
            else if(v.endsWith("-")){
                e.setFormatValue(ResManager.loadKDString("删除","ViewLogDetailsListPlugin_2",BOS_FORM_BUSINESS));
            }
            else{
                e.setFormatValue(ResManager.loadKDString("修改","ViewLogDetailsListPlugin_3",BOS_FORM_BUSINESS));
            }
        }else if("orgname".equals(columnDesc.getKey())){
            DynamicObject rowData = e.getRowData();
            // orgNames holds only the ids of the current page, as loaded by beforePackageData. An
            // id that is absent from it gives a null display value.
            Object orgName = this.orgNames.get(rowData.getLong("orgid"));
            e.setFormatValue(orgName);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        // An empty or null page returns early, so no query runs and orgNames keeps its previous
        // contents.
        if(pageData == null || pageData.isEmpty()) {
            return;
        }
        // The set removes duplicate orgids, so each organisation appears only once in the query
        // filter.
        Set<Long> orgids = new HashSet<>(6);
        //循环获取表中的orgid字段到orgids集合中保存
        for (DynamicObject dObj : pageData) {
            orgids.add(dObj.getLong("orgid"));
        }
        //查询表中的orgid对应的orgname
        DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgids.toArray())});
        if(orgColl != null) {
            Map<Long, Object> names = new HashMap<>(orgColl.size());
            //将orgColl中的数据存到names中   key=id   value=name
            for (DynamicObject dObj : orgColl) {
                names.put(dObj.getLong("id"), dObj.get("name"));
            }

            // The map is replaced rather than merged, so names from earlier pages are dropped.
            this.orgNames = names;
        }
    }

    @Override
    public void beforeCreateListDataProvider(
        BeforeCreateListDataProviderArgs args) {
        IListDataProvider listDataProvider = args.getListDataProvider();
        // Only ES-backed lists are wrapped, and every other provider is left unchanged.
        if (!(listDataProvider instanceof ESDataProvider)) {
            return;
        }

        AduitLogListDataProviderWrapper listDataProviderWrapper = new AduitLogListDataProviderWrapper(this.getView());

        ESDataProvider esDataProvider = (ESDataProvider)listDataProvider;
        // The start date, end date and search are copied so that the wrapper queries the same
        // window and terms as the provider it replaces.
        listDataProviderWrapper.setStartDate(esDataProvider.getStartDate());
        listDataProviderWrapper.setEndDate(esDataProvider.getEndDate());
        listDataProviderWrapper.setSearch(esDataProvider.getSearch());
        args.setListDataProvider(listDataProviderWrapper);
    }

}
