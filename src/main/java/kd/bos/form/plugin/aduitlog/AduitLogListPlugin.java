/*
 * Drives an audit-log list whose left tree holds clouds, apps, bill entities and audit-rule nodes,
 * and turns the clicked node into a filter on the log list. Two log sources are supported: the
 * entity bos_aduit_log_view, or the log store queried through LogORM, chosen once in initialize
 * and kept in isFromEs, which also switches property names used by filters. Rule nodes show only
 * logs whose changed fields overlap the fields of the bill's enabled audit rules. List operations
 * open a detail or history form or dispatch realtime sync jobs. beforePackageData must run before
 * packageData for a page, because it fills bizobjname and the orgNames cache that packageData
 * reads.
 */
package kd.bos.form.plugin.aduitlog;

import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.logbill.ESDataProvider;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 日志查询，排除在没有审计规则的日志列表
 **/
public class AduitLogListPlugin extends AbstractAuditLogTreeListPlugin {

    /**
     * Values in this column end with "+" or "-" to mark an added or deleted record; packageData
     * and viewHistoryLog both rely on that suffix.
     */
    private static final String KEY_MODIFYBILLID = "modifybillid";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    /**
     * Separator inside rule node ids: the text before it is the bill node id handed to getAduitLog
     * and getAduitLogRuleModifyfields.
     */
    private static final String _ADUIT_RULE_ = "_aduitRule_";
    private static final String BIZ_OBJ = "bizobj";
    private static final String MODIFY_FIELDS = "modifyfields";
    /**
     * Property that holds the bill object in the log store; used instead of BIZ_OBJ whenever
     * isFromEs is true.
     */
    private static final String BIZ_OBJ_NUMBER = "bizobjnumber";
    private static final String BOS_ADUIT_LOG = "bos_aduit_log_view";
    private static final String BOS_ADUIT_LOG_NEW = "bos_aduit_log_new";
    /**
     * Set only in initialize; when true, logs come from LogORM, filters use bizobjnumber, and the
     * time check reads opdate instead of optime.
     */
    private boolean isFromEs = false;
    /**
     * Org id to name map rebuilt by beforePackageData for each page and read by packageData for
     * the orgname column; an id that is not found gives a null name.
     */
    private Map<Long, Object> orgNames = new HashMap<>(6);

    @Override
    public void initialize() {
        super.initialize();
        // The log list offers no create, edit or delete buttons.
        getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel"});
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = param.getBillFormId();
        // Any bill form id other than bos_aduit_log_view, including null, switches the plugin to
        // the log-store mode.
        if(!BOS_ADUIT_LOG.equals(billFormId)) {
            isFromEs = true;
        }
    }

    /**
     * Answers a refresh from children already held in the tree model, without querying again.
     */
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        List<TreeNode> childNodes = getChildNodes(nodeId);
        e.setChildNodes(childNodes);
    }

    private List<TreeNode> getChildNodes(String parentId) {
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode parent = root.getTreeNode(parentId, 20);
        // An unknown node or one without children yields an empty list, so the view never receives
        // null.
        if (parent != null && parent.getChildren() != null && !parent.getChildren().isEmpty()) {
            return parent.getChildren();
        }
        return new ArrayList<>();
    }

    /**
     * 初始化树
     **/
    @Override
    public void initializeTree(EventObject e) {
        initTree();
    }

    /**获取单据关联的所有审计规则**/
    private Map<Object, DynamicObject> getAduitLogRule(Object billNodeId) {
        // Loads the enabled rule settings bound to the given bill object from the cache, keyed by
        // primary key, with only number, name and modifyfields filled.
        Map<Object, DynamicObject> rulesMap = BusinessDataServiceHelper.loadFromCache(
                "al_rule_setting",
                "number,name,modifyfields",
                new QFilter[]{new QFilter(BIZ_OBJ, "=", billNodeId),new QFilter("enable", "=", '1')});
        return rulesMap;
    }

    /**获取单据关联的所有有变更字段的审计日志**/
    private Map<Object, DynamicObject> getAduitLog(Object billNodeId) {
        Map<Object, DynamicObject> logsMap = new HashMap<>(16);
        // In log-store mode the node id is matched against bizobjnumber; in the other mode it is
        // matched against bizobj through the cached entity load. Both keep only logs with
        // non-empty modifyfields.
        if(isFromEs) {
            LogORM logOrm = LogORM.create();
            String selectFields = "id,username,opname,opdate,modifybillno,bizobjname,modifybillid,modifycontent,modifycontent_tag,modifyfields,bizobjnumber";
            QFilter[] filters = {new QFilter("bizobjnumber", "=", billNodeId), new QFilter(MODIFY_FIELDS, "!=", "")};
            DynamicObjectCollection col = logOrm.query(BOS_ADUIT_LOG_NEW, selectFields, filters, 10000, 0);
            for(DynamicObject obj : col) {
                logsMap.put(obj.getPkValue(), obj);
            }
        } else {
            logsMap = BusinessDataServiceHelper.loadFromCache(
                    BOS_ADUIT_LOG,
                    "id,modifyfields",
                    new QFilter[]{new QFilter(BIZ_OBJ, "=", billNodeId), new QFilter(MODIFY_FIELDS, "!=", "")});
        }
        return logsMap;
    }

    /**获取所有关联的审计规则的变更字段**/
    private String[] getAduitLogRuleModifyfields(Object number) {
        // Each rule's modifyfields is a comma list whose first element is skipped; from each later
        // element the text after the first "(" up to the last character is kept, e.g.
        // "x,Name(entry.qty)" gives "entry.qty".
        List<String> ruleFields = getAduitLogRule(number).values().stream()
                .map(v -> v.get(MODIFY_FIELDS).toString()).collect(Collectors.toList());
        // The set merges duplicate fields across rules, so the returned array has no repeats and
        // no fixed order.
        Set<String> set = new HashSet<>(16);
        for (String ruleField : ruleFields) {
            String[] oldArr = ruleField.split(",");
            for (int i = 1; i < oldArr.length; i++) {
                set.add(oldArr[i].substring(oldArr[i].indexOf("(") + 1, oldArr[i].length() - 1));
            }
        }
        String[] array = new String[set.size()];
        return set.toArray(array);
    }

    private Map<String, String> getOriginExtendAppRelMap() {
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        Map<String, String> originExtendAppRelMap = new HashMap<>();

        for (DynamicObject app : allApps) {
            String type = app.getString("type");
            String nodeId = "app_" + app.getString("id");
            if ("0".equals(type)) {
                originExtendAppRelMap.put(nodeId, nodeId);
            } else {
                String masterId = "app_" + app.getString("masterid");
                originExtendAppRelMap.put(nodeId, masterId);
            }
        }

        return originExtendAppRelMap;
    }

    private Map<String, List<TreeNode>> getBillNodesMap(Map<String, String> originExtendAppRelMap) {
        Map<String, List<TreeNode>> billNodesMap = new HashMap<>();
        String fields = "id, number, name, bizappid.id ";
        QFilter modelTypeFilter = new QFilter("modeltype", "in",
                Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);
        // 支持导入
        QFilter enableImport = new QFilter("enableimport", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{modelTypeFilter, isTemplateFilter, enableImport};
        filters = RunModeServiceHelper.getEntityIdBlacklistFilters(filters, "dentityid");
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", fields, filters);
        for (DynamicObject object : objects) {
            String nodeId = object.getString("id");
            String name = object.getLocaleString("name").toString();
            String parentId = "app_" + object.getString("bizappid.id");
            String data = object.getString("number");
            TreeNode node = createTreeNode(nodeId, name, parentId, data);
            String masterId = originExtendAppRelMap.get(parentId);
            if (!StringUtils.isBlank(masterId)) {
                List<TreeNode> nodes = billNodesMap.get(masterId);
                if (nodes == null) {
                    nodes = new ArrayList<>();
                    billNodesMap.put(masterId, nodes);
                }
                nodes.add(node);
            }
        }
        return billNodesMap;
    }

    /**
     * Node id is the entity id, the data carries the entity number, and the parent is the "app_"
     * prefixed app id.
     */
    private TreeNode createTreeNode(String nodeId, String name, String parentId, String data) {
        TreeNode node = new TreeNode();
        node.setText(name);
        node.setParentid(parentId);
        node.setId(nodeId);
        node.setData(data);
        return node;
    }

    /**
     * 树节点单击事件
     **/
    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        // Keeps the clicked node id in the page cache under "nodeId" before the inherited click
        // handling runs.
        String nodeId = treenodeevent.getNodeId().toString();
        this.getPageCache().put("nodeId", nodeId);
        super.treeNodeClick(treenodeevent);
    }

    /**
     * 控制列表数据
     **/
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Node ids are tested in this order: containing "cloud_", containing "app_", the root,
        // containing the rule separator, then any other id as a single bill; an id matching an
        // earlier test never reaches a later one.
        String nodeId = e.getNodeId().toString();
        QFilter filter = null;
        // Log-store records hold the bill in bizobjnumber, the entity view in bizobj.
        String bizObj = BIZ_OBJ;
        if(isFromEs) {
            bizObj = BIZ_OBJ_NUMBER;
        }
        if (nodeId.contains("cloud_")) {
            // The part after the first underscore is the cloud id, e.g. "cloud_88" gives "88".
            String cloudId = StringUtils.substringAfter(nodeId, "_");
            filter = new QFilter(bizObj, "in", getBillIdInCloud(cloudId));
        } else if (nodeId.contains("app_")) {
            String appId = StringUtils.substringAfter(nodeId, "_");
            filter = new QFilter(bizObj, "in", getBillIdInApp(appId));
        } else if (isTopNodeId(nodeId)) {
            // 顶层节点
        } else {
            // For a rule node the log list is narrowed here by primary key on the list control,
            // and filter stays null for addQFilter.
            if (nodeId.contains(_ADUIT_RULE_)) {
                //审计规则节点：只显示变更字段与审计规则字段有交集的日志
                String parentNodeId = nodeId.split(_ADUIT_RULE_)[0];
                List<Object> pkId = new ArrayList<>();
                Map<Object, DynamicObject> logsMap = getAduitLog(parentNodeId);
                Iterator<Map.Entry<Object, DynamicObject>> logsIterator = logsMap.entrySet().iterator();
                while (logsIterator.hasNext()) {
                    DynamicObject log = logsIterator.next().getValue();
                    String modifyfields = log.getString(MODIFY_FIELDS);
                    // As with rules, the first element is skipped; an element with three dot parts
                    // keeps the last two, so "x,a.b.c,d" gives the set {"b.c", "d"}.
                    String[] modifyfieldsArr = modifyfields.split(",");
                    Set<String> set = new HashSet<>(16);
                    for (int i = 1; i < modifyfieldsArr.length; i++) {
                        String[] fieldSplit = modifyfieldsArr[i].split("\\.");
                        if(fieldSplit.length == 3) {
                            set.add(fieldSplit[1] + '.' + fieldSplit[2]);
                        } else {
                            set.add(modifyfieldsArr[i]);
                        }
                    }
                    String[] array = new String[set.size()];
                    // A log is kept when at least one changed field matches a rule field; the rule
                    // fields are reloaded from the cache once per log.
                    if (!Collections.disjoint(Arrays.asList(set.toArray(array)), Arrays.asList(getAduitLogRuleModifyfields(parentNodeId)))) {
                        pkId.add(log.getPkValue());
                    }

                }
                BillList billlist = this.getView().getControl("billlistap");
                billlist.setFilter(new QFilter("id", "in", pkId));
            } else {
                // Any other node is taken as a bill entity id and matched exactly.
                filter = new QFilter(bizObj, "=", nodeId);
            }
        }
        e.addQFilter(filter);
        e.setCancel(true);
    }

    private List<String> getBillIdInApp(String appId) {
        SqlParameter[] param = new SqlParameter[1];
        param[0] = new SqlParameter(":FBIZAPPID", Types.VARCHAR, appId);
        // Lists entity ids of bill and base form models in the app from the meta database; an app
        // with none gives an empty list.
        String strSQL = "SELECT FID FROM t_meta_mainentityinfo WHERE FBIZAPPID = ? AND (FMODELTYPE = 'BillFormModel' OR FMODELTYPE = 'BaseFormModel') ";
        ResultSetHandler<List<String>> action = rs -> {
            List<String> tempIdList = new ArrayList<>(10);
            while (rs.next()) {
                tempIdList.add(rs.getString("FID"));
            }
            return tempIdList;
        };
        return DB.query(DBRoute.meta, strSQL, param, action);
    }

    private List<String> getBillIdInCloud(String cloudId) {
        SqlParameter[] param = new SqlParameter[1];
        param[0] = new SqlParameter(":FID", Types.VARCHAR, cloudId);
        // The left joins walk cloud to apps to entities; a cloud with no apps or entities still
        // returns one row whose FID is null, which lands in the list.
        String strSQL = "SELECT C.FID FROM t_meta_bizcloud A LEFT JOIN t_meta_bizapp B ON A.FID = B.FBIZCLOUDID LEFT JOIN t_meta_mainentityinfo C  ON C.FBIZAPPID = B.FID WHERE A.FID = ?";
        ResultSetHandler<List<String>> action = rs -> {
            List<String> tempIdList = new ArrayList<>(10);
            while (rs.next()) {
                tempIdList.add(rs.getString("FID"));
            }
            return tempIdList;
        };
        return DB.query(DBRoute.meta, strSQL, param, action);
    }

    private boolean isTopNodeId(String currNodeId) {
        // True only for the id of the tree model's current root.
        return currNodeId.equals(this.getTreeModel().getRoot().getId());
    }

    /**
     * 数据绑定后的事件
     **/
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        // When the root is current after binding, it is set current again and given focus in the
        // tree view.
        if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
            TreeNode root = this.getTreeModel().getRoot();
            this.getTreeModel().setCurrentNodeId(root.getId());
            this.getTreeListView().getTreeView().focusNode(root);
        }
    }

    /**
     * 列表界面操作前事件: 查看详细信息，查看日志，同步数据
     **/
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each handled key runs its own action and then cancels the standard operation; other keys
        // pass through untouched.
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // viewdetails and viewhistorylog read only the first selected key, so at least one row
            // must be selected for them.
            Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
            List<Object> pkId = Arrays.asList(pks);
            switch (operateKey) {
                case "viewdetails":
                    viewDetails(pkId);
                    args.setCancel(true);
                    break;
                case "viewhistorylog":
                    viewHistoryLog(pkId);
                    args.setCancel(true);
                    break;
                case "synsdata":
                    synsData();
                    args.setCancel(true);
                    break;
                case "synsdatatoes":
                    synsDataToEs();
                    args.setCancel(true);
                    break;
                default:
                    break;
            }
        }
    }

    private void synsData() {
        // Dispatches a realtime job in the log app that runs AduitLogTask; this returns after
        // dispatch, not after the task ends.
        JobInfo jobInfo = getJobInfo();
        ScheduleServiceHelper.dispatch(jobInfo);
    }

    private void synsDataToEs() {
        // Same dispatch as synsData, but the job runs AduitLogTaskToEs.
        JobInfo jobInfo = getJobInfo2();
        ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * Differs from getJobInfo2 only in name, number and task class.
     */
    private JobInfo getJobInfo() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("log");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("synsData");
        jobInfo.setNumber("synsdata");
        jobInfo.setTaskClassname("kd.bos.form.plugin.aduitlog.AduitLogTask");
        return jobInfo;
    }

    private JobInfo getJobInfo2() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("log");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("synsDataToES");
        jobInfo.setNumber("synsdatatoes");
        jobInfo.setTaskClassname("kd.bos.form.plugin.aduitlog.AduitLogTaskToEs");
        return jobInfo;
    }

    /**
     * 查看日志
     **/
    private void viewHistoryLog(List<Object> pkId) {
        // The history list form follows the log source: bos_history_log_view for the entity,
        // bos_history_log_new for the log store.
        String historyBillFormId = "bos_history_log_view";
        DynamicObject object = null;
        if(isFromEs) {
            historyBillFormId = "bos_history_log_new";
            LogORM logOrm = LogORM.create();
            String selectFields = "id,username,opname,opdate,modifybillno,bizobjname,modifybillid,modifycontent,modifycontent_tag,modifyfields,bizobjnumber";
            QFilter[] filters = {new QFilter("id", "=", pkId.get(0))};
            // Looks the selected log up by id in the log store; col.get(0) requires that the id
            // matches a record.
            DynamicObjectCollection col = logOrm.query(BOS_ADUIT_LOG_NEW, selectFields, filters, 1, 0);
            object = col.get(0);
        } else {
            object = BusinessDataServiceHelper.loadSingle(pkId.get(0), BOS_ADUIT_LOG);
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(historyBillFormId);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        String modifybillid = object.get(KEY_MODIFYBILLID).toString();
        // A trailing "+" or "-" is removed so that the filter below covers all three variants,
        // e.g. "1001+" becomes "1001" and the filter is in {"1001", "1001+", "1001-"}.
        if(modifybillid.endsWith("+") || modifybillid.endsWith("-")) {
            modifybillid = modifybillid.substring(0, object.get(KEY_MODIFYBILLID).toString().length() - 1);
        }
        listFilterParameter.setFilter(new QFilter(KEY_MODIFYBILLID, "in", new String[]{modifybillid, modifybillid + "+", modifybillid + "-"}));
        lsp.setListFilterParameter(listFilterParameter);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Page id combines this page and the base bill id, so opening history for the same bill
        // again uses the same page id.
        String pageId = this.getView().getPageId() + "_" + modifybillid;
        lsp.setPageId(pageId);
        if(isFromEs) {
            // Tells the opened list that its data comes from the log store.
            lsp.setCustomParam("aduitLog", "esAduitLog");
        }
        this.getView().showForm(lsp);
    }

    /**
     * 查看详细信息
     **/
    private void viewDetails(List<Object> pkId) {
        // Opens the detail form as a modal dialog with the first selected key as pkId.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_aduit_log_detail");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("pkId", pkId.get(0));
        BillList billList = this.getView().getControl("billlistap");
        QFilter qf = null;
        // All opdate conditions of the list's current filter are merged: the first is copied and
        // later ones are and-ed onto that copy, then passed serialized as qfilter_opdate.
        for(QFilter qFilter : billList.generalFilterParameter().getQFilters() ) {
            if("opdate".equals(qFilter.getProperty())) {
                if(qf == null) {
                    qf = qFilter.copy();
                } else {
                    qf.and(qFilter);
                }
            }
        }
        if(qf != null) {
            fsp.setCustomParam("qfilter_opdate", qf.toSerializedString());
        }
        if(isFromEs) {
            fsp.setCustomParam("aduitLog", "esAduitLog");
        }
        this.getView().showForm(fsp);
    }

    /**
     * 过滤单据模型
     **/
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Limits the filter container's F7 choice to bill and base form models before the
        // inherited handling.
        args.addCustomQFilter(new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"}));
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * 转变为标准值
     **/
    public void packageData(PackageDataEvent e) {
        ColumnDesc columnDesc = (ColumnDesc) e.getSource();
        // The modify-bill id is shown as a localized add, delete or modify label chosen by its
        // last character, e.g. "1001-" shows delete and "1001" shows modify.
        if (KEY_MODIFYBILLID.equals(columnDesc.getKey())) {
            String v = (String) e.getFormatValue();
            if (v.endsWith("+")) {
                e.setFormatValue(ResManager.loadKDString("新增", "AduitLogListPlugin_0", BOS_FORM_BUSINESS, new Object[0]));
            } else if (v.endsWith("-")) {
                e.setFormatValue(ResManager.loadKDString("删除", "AduitLogListPlugin_1", BOS_FORM_BUSINESS, new Object[0]));
            } else {
                e.setFormatValue(ResManager.loadKDString("修改", "AduitLogListPlugin_2", BOS_FORM_BUSINESS, new Object[0]));
            }
        } else if("orgname".equals(columnDesc.getKey())) {
            DynamicObject rowData = e.getRowData();
            // Relies on orgNames having been filled by beforePackageData for the current page.
            Object orgName = orgNames.get(rowData.getLong("orgid"));
            e.setFormatValue(orgName);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qfilters = e.getQFilters();
        // Rejects the query with a business error when check finds a time range over the limit;
        // the message is filled with 3 months.
        if(!check(qfilters)) {
            throw new KDBizException(String.format(ResManager.loadKDString("操作时间查询范围不能超过%d个月。", "AduitLogListPlugin_4", BOS_FORM_BUSINESS, new Object[0]), 3));
        }
    }

    private boolean check(List<QFilter> qfilters) {
        // Three months are counted as 3 * 31 = 93 days below.
        int intervalMonth = 3;
        boolean checkResult = true;
        if(qfilters == null || qfilters.isEmpty()) {
            return true;
        }
        // The time property checked is optime for the entity view and opdate for the log store;
        // filters on other properties are ignored, as are ones with no nested conditions.
        String operateTimeFieldName = "optime";
        if(isFromEs) {
            operateTimeFieldName = "opdate";
        }
        for(QFilter filter : qfilters) {
            if(!operateTimeFieldName.equals(filter.getProperty())) {
                continue;
            }
            String filterStr = filter.toString();
            List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
            if(qfilterNests == null || qfilterNests.isEmpty()) {
                continue;
            }
            //满足时间筛选条件
            String startTime = null;
            String endTime = null;
            //获取开始时间
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            //截取第一个引号后的字符串
            startTime = filterStr.substring(0, filterStr.indexOf('\''));
            //获取结束时间
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            endTime = filterStr.substring(0, filterStr.indexOf('\''));
            //判断时间超出范围
            try {
                // Both literals must match yyyy-MM-dd HH:mm:ss; on a parse failure the method
                // returns the result reached so far.
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime start = LocalDateTime.parse(startTime, dateTimeFormatter);
                LocalDateTime end = LocalDateTime.parse(endTime, dateTimeFormatter);
                // Whole days between start and end: 93 days passes, 94 days fails, and an end
                // before the start gives a negative count that passes.
                long duration = (ChronoUnit.DAYS.between(start, end));
                if((duration ) > (intervalMonth * 31)) {
                    // Each checked time filter overwrites checkResult, so the last one parsed
                    // decides the outcome.
                    checkResult = false;
                } else {
                    checkResult = true;
                }
            } catch (Exception ex) {
                return checkResult;
            }
        }
        return checkResult;
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        // An empty page returns here and leaves orgNames as built for the previous page.
        if(pageData == null || pageData.isEmpty()) {
            return;
        }
        Set<Long> orgids = new HashSet<>(6);
        Set<String> bizobjs = new HashSet<>(6);
        // Collects the distinct bill numbers and org ids of the page so each lookup runs as one in
        // query.
        for(DynamicObject dObj : pageData) {
            bizobjs.add(dObj.getString("bizobjnumber"));
            orgids.add(dObj.getLong("orgid"));
        }
        QFilter qFilter = new QFilter("number", "in", bizobjs.toArray());
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_entityobject", "number,name", new QFilter[] {qFilter});
        if(collection != null) {
            Map<String, Object> names = new HashMap<>(collection.size());
            for(DynamicObject dObj : collection) {
                names.put(dObj.getString("number"), dObj.get("name"));
            }
            for(DynamicObject dObj : pageData) {
                String bizobjnumber = dObj.getString("bizobjnumber");
                Object bizobjname = names.get(bizobjnumber);
                // Every row gets its bill entity name by number; a number with no entity gets
                // null.
                dObj.set("bizobjname", bizobjname);
            }
        }
        DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {new QFilter("id", "in", orgids.toArray())});
        if(orgColl != null) {
            Map<Long, Object> names = new HashMap<>(orgColl.size());
            for(DynamicObject dObj : orgColl) {
                names.put(dObj.getLong("id"), dObj.get("name"));
            }
            // The whole map is replaced for each page, so packageData sees only orgs of the
            // current page.
            orgNames = names;
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        IListDataProvider listDataProvider = args.getListDataProvider();
        // Only an ESDataProvider is swapped, for a wrapper bound to this view that takes over its
        // start date, end date and search text; other providers stay as given.
        if(listDataProvider instanceof ESDataProvider) {
            AduitLogListDataProviderWrapper listDataProviderWrapper = new AduitLogListDataProviderWrapper(this.getView());
            ESDataProvider esDataProvider = (ESDataProvider)listDataProvider;
            listDataProviderWrapper.setStartDate(esDataProvider.getStartDate());
            listDataProviderWrapper.setEndDate(esDataProvider.getEndDate());
            listDataProviderWrapper.setSearch(esDataProvider.getSearch());
            args.setListDataProvider(listDataProviderWrapper);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView tree = (TreeView)evt.getSource();
        String nodeId = (String)evt.getNodeId();
        //获取当前树节点
        TreeNode treeNodeRoot = this.getTreeModel().getRoot();
        if (treeNodeRoot == null) {
            return;
        }
        //选中需要进行子树加载的节点
        TreeNode selectTreeNode = treeNodeRoot.getTreeNode(nodeId, 5);
        if (selectTreeNode ==  null) {
            return;
        }
        String data = String.valueOf(selectTreeNode.getData());
        // Only nodes whose data is "app", ignoring case, load their children lazily here; every
        // other node just expands.
        if (StringUtils.equalsIgnoreCase(String.valueOf(data), "app")) {
            String appId = selectTreeNode.getId();
            //设置子树结构
            List<TreeNode> children = getChildrenByAppId(StringUtils.replace(appId, "app_", ""));
            selectTreeNode.setChildren(children);
            // The node is pushed to the tree view with its new children before it is expanded.
            tree.updateNode(selectTreeNode);
            tree.expand(nodeId);
        } else {
            tree.expand(nodeId);
        }
    }

    /**
     * Builds one child node per entity returned by getFilters, using the same node shape as
     * createTreeNode.
     */
    private List<TreeNode> getChildrenByAppId(String appId) {
        List<TreeNode> treeNodes = new ArrayList<>(16);
        String fields = "id, number, name, bizappid.id";
        QFilter[] filters = getFilters(appId);
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", fields, filters);
        for (DynamicObject object : objects) {
            String nodeId = object.getString("id");
            String name = object.getLocaleString("name").toString();
            String parentId = "app_" + object.getString("bizappid.id");
            String data = object.getString("number");
            TreeNode node = createTreeNode(nodeId, name, parentId, data);
            treeNodes.add(node);
        }
        return treeNodes;
    }

    /**
     * Keeps non-template, import-enabled base, bill and query-list models of the app, then lets
     * RunModeServiceHelper add its entity blacklist condition on dentityid.
     */
    private QFilter[] getFilters(String appId) {
        QFilter modelTypeFilter = new QFilter("modeltype", "in",
                Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);
        QFilter enableImport = new QFilter("enableimport", "=", Boolean.TRUE);
        QFilter appIdFilter = new QFilter("bizappid.id", "=", appId);
        QFilter[] filters = new QFilter[]{modelTypeFilter, isTemplateFilter, enableImport, appIdFilter};
        return RunModeServiceHelper.getEntityIdBlacklistFilters(filters, "dentityid");
    }

}
