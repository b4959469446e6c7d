/*
 * Opens the business-log viewer for a single selected entry row of a bill form, after confirming
 * that at least one matching log record exists. invokeOperation rejects mobile views and list
 * views with a tip and silently ignores any view that is not a bill view. It then requires exactly
 * one selected grid row and reads that row's pk and the bill's header pk. hasRecoreds runs one log
 * query on those values and sets isFromEs when it finds a record. Only then is the viewer shown as
 * a modal form, with the entity id, bill id, entry pk and entry key passed as custom parameters.
 */
package kd.bos.form.operate.formop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICreateTimeProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.list.IListView;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

/**
 * 查询指定分录行的业务日志
 */
public class EntryBusinessLog extends EntryGridOperate {
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    /**
     * 是否走Es查询
     */
    private boolean isFromEs = false;

    private static final String MODIFYBILLID = "modifybillid";

    /**
     * 调用业务服务
     */
    @Override
    protected OperationResult invokeOperation() {
        // The mobile check runs before the list check, so a view that is both mobile and a list
        // gets the mobile message.
        if (getView() instanceof IMobileView) {
            getView().showTipNotification(
                ResManager.loadKDString("操作不支持移动端。", "BusinessLog_3", BOS_FORM_BUSINESS, new Object[0]),
                Integer.valueOf(3000));
            return null;
        }
        if (getView() instanceof IListView) {
            getView().showTipNotification(
                ResManager.loadKDString("仅支持在表单查询日志。", "BusinessLog_4", BOS_FORM_BUSINESS, new Object[0]),
                Integer.valueOf(3000));
            return null;
        }

        // Views that are neither mobile nor list and are not bill views return without any
        // message.
        if (!(getView() instanceof IBillView)) {
            return null;
        }
        // 增加获取entryGrid对象
        EntryGrid entryGrid = getEntryGrid();
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            // 请选择要执行的数据
            getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "BusinessLog_1", BOS_FORM_BUSINESS, new Object[0]));
            return null;
        }
        // 支持单个分录记录操作
        if (selectRows.length > 1) {
            // 请选择一行分录数据
            getView().showTipNotification(
                ResManager.loadKDString("请选择一行数据。", "BusinessLog_2", BOS_FORM_BUSINESS, new Object[0]));
            return null;
        }
        // 获取所选中数据的行索引
        int selectRow = selectRows[0];
        DynamicObjectCollection entryDobjs = getModel().getEntryEntity(getEntryKey());
        // 获取所选中单据信息
        if (entryDobjs == null || entryDobjs.size() < selectRow + 1) {
            return null;
        }
        DynamicObject dObj = entryDobjs.get(selectRow);
        // 获取分录pk
        Object pkValue = dObj.getPkValue();
        // A row with no pk (null or an empty string) has no log entries to match, so the operation
        // stops without a tip.
        if (pkValue == null || StringUtils.isEmpty(pkValue.toString())) {
            return null;
        }
        // 修改单据id
        Object rawPkValue = ((IBillModel)getView().getModel()).getPKValue();
        // The header pk as a string is the bill id that hasRecoreds matches against the log's
        // modifybillid field.
        String modifybillid = rawPkValue.toString();
        if (!hasRecoreds(modifybillid, pkValue)) {
            // 未能查询到日志记录
            getView().showTipNotification(
                ResManager.loadKDString("未能查询到日志记录。", "BusinessLog_0", BOS_FORM_BUSINESS, new Object[0]), 3000);
            return null;
        }
        // 页面弹出
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_aduit_operation_view");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 当前是单据标识
        parameter.setCustomParam("bizobj", getEntityId());
        // This is reached only after hasRecoreds returned true, and that call sets isFromEs, so
        // the form always receives the aduitLog parameter here.
        if (isFromEs) {
            parameter.setCustomParam("aduitLog", "esAduitLog");
        }
        parameter.setCustomParam("modifybillid", modifybillid);
        // Custom parameters are strings, so the entry pk is passed through toString, in the same
        // form used in the log filter.
        parameter.setCustomParam("entrypk", pkValue.toString());
        parameter.setCustomParam("entrykey", getEntryKey());
        getView().showForm(parameter);
        return null;
    }

    /**
     * 判断是否有日志记录
     * 
     * @param modifybillid
     * @param pkValue
     * @return
     */
    private boolean hasRecoreds(String modifybillid, Object pkValue) {
        
        // Builds an AND of filters on the log entity: entity number, bill id, entry key in
        // modifyfields, entry pk in modifycontent_tag, and an optional opdate window taken from
        // the bill's own timestamps.
        LogORM logOrm = LogORM.create();
        List<QFilter> qFilterList = new ArrayList<>(8);

        // 单据标识查询
        qFilterList.add(new QFilter("bizobjnumber", "=", getEntityId()));
        // 匹配增（+）删（-）改（空）的修改日志
        qFilterList.add(new QFilter(MODIFYBILLID, "in", new String[] {modifybillid, modifybillid + "+", modifybillid + "-"}));
        // 分录标识查询（模糊匹配）
        String modifyField = getEntryKey();
        // Matches the entry key when it is preceded by a comma or a dot and followed by a dot. The
        // two branches are OR'ed into one filter so that either form of the key qualifies.
        QFilter qFilter = new QFilter("modifyfields", "like", "%," + modifyField + ".%")
            .or(new QFilter("modifyfields", "like", "%." + modifyField + ".%"));
        qFilterList.add(qFilter);
        
        // 分录记录查询（模糊匹配）
        qFilterList.add(new QFilter("modifycontent_tag", "like", "%\"k\":\"" + pkValue + "\"%"));

        // 添加时间过滤
        DynamicObject dObj = getView().getModel().getDataEntity();
        // The time window is added only when the model has a data entity and the entity type
        // defines create or modify time properties holding Date values. Each bound is added on its
        // own.
        if (dObj != null) {
            MainEntityType entityType = getView().getModel().getDataEntityType();
            ICreateTimeProperty createTimeProperty = entityType.getCreateTimeProperty();
            if (createTimeProperty != null) {
                Object createTime = createTimeProperty.getValue(dObj);
                if (createTime instanceof Date) {
                    // Widens the window by 10000 ms, so a create time of 12:00:00.000 gives opdate
                    // >= 11:59:50.000.
                    Date createStart = new Date(((Date)createTime).getTime() - 10000);
                    qFilterList.add(new QFilter("opdate", ">=", createStart));
                }
            }
            IModifyTimeProperty modifyTimeProperty = entityType.getModifyTimeProperty();
            if (modifyTimeProperty != null) {
                Object modifyTime = modifyTimeProperty.getValue(dObj);
                if (modifyTime instanceof Date) {
                    // Mirrors the lower bound: a modify time of 12:00:00.000 allows opdate up to
                    // 12:00:10.000.
                    Date modifyEnd = new Date(((Date)modifyTime).getTime() + 10000);
                    qFilterList.add(new QFilter("opdate", "<=", modifyEnd));
                }
            }
        }

        // Only the id column is selected, because the result is used just to test whether it is
        // empty.
        DynamicObjectCollection col = logOrm.query("bos_aduit_log_new", "id", qFilterList.toArray(new QFilter[0]), 1, 0);
        if (!col.isEmpty()) {
            isFromEs = true;
            return true;
        }
        return false;
    }

    /**
     * 获取数据模型
     * 
     * @return
     */
    private IDataModel getModel() {
        // Fetches the data model as a view service; invokeOperation uses it to read the entry
        // collection.
        return getView().getService(IDataModel.class);
    }

    /**
     * 获取分录控件
     * 
     * @return
     */

    private EntryGrid getEntryGrid() {
        // Looks up the grid control whose key equals the entry key, so the entry key and the
        // control key must match.
        return getView().getControl(getEntryKey());
    }
}
