/*
 * Builds a lazily loaded three-level tree of clouds, their apps and the importable bill models of
 * each app. initializeTree puts the cloud nodes under the root, each with an empty child list.
 * refreshNode fills a node's children through getChildNodes, which picks the loader from the
 * node's data: "cloud" loads apps and "app" loads bills. search first loads the children of every
 * cloud and app that matches the text, then lets the base tree search run over the grown tree. The
 * empty child lists matter here, because an empty list is what marks a node as not yet loaded.
 */
package kd.bos.form.plugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 业务应用树形列表组件插件<br>扩展说明:<br>
 * 1.初始化云节点数据:<br>
 *   初始化时,默认加载所有云节点数据.<br>
 * 2.获取应用节点数据:<br>
 *   用户点击了一个云节点,此时应该加载该云下的应用节点数据.<br>
 *   重写{@link TreeListBizAppsPlugin#getAppNodesBy(String)}可以自行控制应用节点的加载方式.<br>
 * 3.获取业务模型节点数据:<br>
 *   用户点击了一个应用节点,此时加载该应用下的所有业务模型数据.<br>
 *   重写{@link TreeListBizAppsPlugin#getBillNodesBy(List)}可以自行控制业务模型节点的加载方式.<br>
 */
@ScriptDeprecated
@SdkPublic
public class TreeListBizAppsPlugin extends StandardTreeListPlugin implements RowClickEventListener, ItemClickListener {

    /**
     * 树形列表按钮新增
     */
    protected static final String BTN_NEW = "btnnew";
    /**
     * 树形列表按钮编辑
     */
    protected static final String BTN_EDIT = "btnedit";
    /**
     * 树形列表按钮删除
     */
    protected static final String BTN_DELETE = "btndel";
    /**
     * Field key used in the like filters on both bill models and apps.
     */
    private static final String NUMBER = "number";

    /**
     * init loading cloud nodes
     */
    @Override
    public void initializeTree(EventObject e) {
        // The base class runs first so the tree model and its root exist; the root's children are
        // then replaced with freshly loaded cloud nodes.
        super.initializeTree(e);
        ITreeModel treeModel = this.getTreeModel();
        // 构建树数据源
        TreeNode root = treeModel.getRoot();
        root.setIsOpened(true);

        // Each cloud comes back with an empty child list, so its apps are fetched only when it is
        // refreshed or matched by a search.
        root.setChildren(getCloudNodes());
        // Because isSetAll is true, new, edit and delete are all disabled, whatever the other
        // argument says.
        setBarItemEnable(false, true);
    }

    /**
     * Focus the previously focused node, or the root node
     */
    @Override
    public void afterBindData(EventObject e) {

        // Starts as null and is always assigned by one of the two branches below.
        TreeNode currNode = null;
        // 如果没有焦点节点, 则默认选中根节点
        Map<String, Object> currNodeMap = this.getTreeListView().getTreeView().getTreeState().getFocusNode();
        // select the root node
        if (currNodeMap == null) {
            currNode = this.getTreeModel().getRoot();
        } else { // keep the last selection
            // The focus state is a plain map, so it is passed through JSON to get a TreeNode
            // instance that focusNode accepts.
            currNode = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(currNodeMap), TreeNode.class);
        }
        this.getTreeListView().getTreeView().focusNode(currNode);
    }

    // refresh sub node
    public void refreshNode(RefreshNodeEvent e) {
        // The node id is converted to a String because the tree model looks nodes up by string id.
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        // search the node up to 20 levels deep
        TreeNode parent = root.getTreeNode(nodeId, 20);
        // The children are built from the node's level: the root gives clouds, a cloud gives apps,
        // an app gives bills, and any other node gives an empty list.
        List<TreeNode> childNodes = parent != null ? this.getChildNodes(root, parent) : new ArrayList<>();
        e.setChildNodes(childNodes);
        // 数据加载完，展开对应的节点
        if (parent != null) {
            // The node is expanded only when it was found in the model, so an unknown id sets the
            // children but expands nothing.
            this.getTreeListView().getTreeView().expand(nodeId);
        }

    }


    /**
     * Node click expansion is turned off before delegating, so the base click handling runs with
     * that setting.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        // 设置节点展开方式
        this.getTreeModel().setNodeClickExpand(false);
        super.treeNodeClick(treenodeevent);
    }

    /**
     * 模糊查询: 先加载匹配的云和应用的子节点, 再执行树的查询
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // The text is matched with SQL-like patterns for apps and bills, and with a plain
        // case-sensitive contains for cloud names.
        String searchText = evt.getText();
        final TreeNode root = getTreeModel().getRoot();
        final IPageCache pageCache = this.getView().getService(IPageCache.class);

        // 从页面缓存中读取需要展开的结点 为空说明是新查询
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // && binds tighter than ||, so the loading runs when a previous text exists and differs,
        // or when the cached match list is blank. For example, on the first search both cache
        // entries are empty and the loading runs.
        if (oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache)) {
            // matched apps: app id -> cloud id
            Map<String, String> apps = this.searchApp(searchText);
            // matched clouds, plus the clouds of the matched apps
            Set<String> clouds = this.searchCloud(root, searchText);
            // The clouds that own the matched apps are added, so those clouds get their app
            // children loaded and the matched apps become reachable by the base search.
            clouds.addAll(apps.values());
            // 模糊查询 根据 云 查询 应用
            root.iterate(2, node -> {
                /**
                 * 树模型中父节点 （按云分组节点）可能存在很多，且层级深。举例：cloudId：001-> appId: 002 -> billId: 003
                 * 因此要考虑 数据量多，层次深的问题。
                 *
                 * 根据云id获取对应的应用，如果应用已经存在则不在查询，如果应用未初始化则查询当前级别点的应用信息，
                 * 此处不进行递归查询，只查子节点级别即可
                 */
                if (node.getChildren() == null || node.getChildren().size() == 0) {
                    // A node is loaded only if it still has no children, which keeps subtrees
                    // loaded earlier from being fetched and added a second time.
                    if (clouds.contains(node.getId()) || apps.containsKey(node.getId())) {
                        List<TreeNode> currChildren = node.getChildren();
                        if (currChildren == null || currChildren.size() == 0) {
                            /*选中云或者应用*/
                            List<TreeNode> children = this.getChildNodes(root, node); // 应用、单据
                            // The new nodes are added through the tree model under the node's id,
                            // not only set on the local node object.
                            this.getTreeModel().addNodes(node.getId(), children);
                        }
                    }
                }
            });
        }
        // The base search runs last, so it also sees the nodes loaded above.
        super.search(evt);
    }

    /**
     * Returns the distinct ids of the apps that own a non-template, importable form, bill or query
     * model whose number or name contains the text. Unlike getBillNodesBy, this list of model
     * types has no KMModel.
     */
    private List<String> searchBillApp(String searchText) {
        /**
         * modeltype in ('BaseFormModel','BillFormModel','QueryListModel') and 
         * istemplate = '0' and
         * enableimport= '1' and
         * (number like '%TEST%' or name like '%TEST%')
         */
        QFilter modelTypeFilter = new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);
        QFilter enableImportFilter = new QFilter("enableimport", "=", Boolean.TRUE);
        // With searchText "TEST", String.format gives "%TEST%": each "%%" becomes a literal %
        // around the text.
        final String likePattern = "%%%s%%";
        QFilter likeFilter = new QFilter(NUMBER, "like", String.format(likePattern, searchText)).or("name", "like",
                String.format(likePattern, searchText));
        QFilter[] filters = { modelTypeFilter, isTemplateFilter, enableImportFilter, likeFilter };
        // The run-mode blacklist is applied on dentityid, so blacklisted entities never add their
        // app to the result.
        filters = RunModeServiceHelper.getEntityIdBlacklistFilters(filters, "dentityid");
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", "bizappid", filters);
        // A set is used because several bills of the same app would otherwise repeat that app id.
        Set<String> apps = new HashSet<>(objects.length);
        for (DynamicObject object : objects) {
            apps.add(object.getString("bizappid_id"));
        }
        return new ArrayList<>(apps);
    }

    /**
     * 搜索应用
     * 
     * @param searchText 查询文本
     * @return 应用id -> 所属云id
     */
    protected Map<String, String> searchApp(String searchText) {
        // App ids found through matching bills are added with "id in" alongside the name and
        // number matches, so an app appears if it or one of its bills matches.
        List<String> billApps = searchBillApp(searchText);
        String likeExp = String.format("%%%s%%", searchText);
        List<DynamicObject> objs = TreeListBizApps.getApps(
                new QFilter[] { new QFilter("name", "like", likeExp).or(NUMBER, "like", likeExp).or("id", "in", billApps) }, true);
        Map<String, String> apps = new HashMap<>(objs != null ? objs.size() : 0);
        for (DynamicObject obj : objs) {
            // Maps app id to cloud id; if the same id comes back twice, the later row wins.
            apps.put(obj.getString("id"), obj.getString("bizcloud_id"));
        }
        return apps;
    }

    /**
     * search cloud
     * 
     * @param root 根节点
     * @param searchText 查询文本
     * @return 名称包含查询文本的云节点id
     */
    private Set<String> searchCloud(final TreeNode root, String searchText) {
        // Checks only the direct children of the root, the cloud nodes already loaded, and
        // compares against the displayed text.
        Set<String> cloud = new HashSet<>();
        for (TreeNode node : root.getChildren()) {
            if (node.getText().contains(searchText)) {
                cloud.add(node.getId());
            }
        }
        return cloud;
    }

    /**
     * 根据当前的节点获取子节点： <br>
     * 根节点 -> 云 (root -> cloud), 云 -> 应用 (cloud -> app), 应用 -> 单据 (app -> bill), 其他 -> 无
     * 
     * @param root 根节点
     * @param parent 当前节点
     * @return 子节点
     */
    private List<TreeNode> getChildNodes(final TreeNode root, final TreeNode parent) {
        // The root is recognised by comparing ids, not by reference.
        if (StringUtils.equals(parent.getId(), root.getId())) { // load clouds
            return getCloudNodes();
        }
        // Cloud and app nodes carry their level type in the data field. Bill nodes carry their
        // model number there instead, so they fall through to the default case.
        String type = (String) parent.getData();
        switch (type) {
            case "cloud": // load apps of the cloud
                return getAppNodesBy(parent.getId());
            case "app": // load bills of the app
                // 查询该应用所属的主应用及其全部扩展应用的id
                List<String> appIds = this.getAppIdsBy(parent.getId());
                // The bills of the clicked app are read from its master app and from every app
                // under that master.
                return getBillNodesBy(appIds);
            default:
                return new ArrayList<>();
        }

    }

    /**
     * 是否是顶层节点
     * 
     * @param currNodeId 节点id
     * @return 是否为根节点
     */
    protected boolean isTopNode(String currNodeId) {
        // Compares ids, so it works for any node whose id equals the root's id.
        final String rootId = this.getTreeModel().getRoot().getId();
        return StringUtils.equals(rootId, currNodeId);
    }

    /**
     * set toolBar item enable state
     * 
     * @param enable enable state of the new button (edit and delete get the opposite unless isSetAll)
     * @param isSetAll set all buttons to the same state
     */
    private void setBarItemEnable(boolean enable, boolean isSetAll) {
        // With isSetAll false, new takes the given state and edit and delete take the opposite
        // state.
        if (isSetAll) {
            this.getView().setEnable(enable, BTN_NEW, BTN_EDIT, BTN_DELETE);
        } else {
            this.getView().setEnable(enable, BTN_NEW);
            this.getView().setEnable(!enable, BTN_EDIT, BTN_DELETE);
        }

    }

    /**
     * get bill ids of the given app tree node.
     * 
     * @param appNodeId 应用节点id
     * @return 单据id
     */
    protected List<String> getBillIdInApp(String appNodeId) {
        List<String> appIds = getAppIdsBy(appNodeId);
        // When the app is not found, the empty list is returned directly and no bill query is run.
        if (appIds.isEmpty()) {
            return appIds;
        }
        List<TreeNode> billNodes = getBillNodesBy(appIds);
        // Reuses getBillNodesBy, so these ids follow the same model-type, template, import and
        // blacklist rules as the tree.
        return billNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    /**
     * 查询云下所有应用中允许引入的单据id
     * 
     * @param cloudId 云id
     * @return 单据id
     */
    protected List<String> getBillIdInCloud(String cloudId) {
        // Joins cloud to its apps and their main entity info, keeping only rows whose
        // fenableimport is '1'. Unlike getBillNodesBy, this query applies no model-type or
        // blacklist filter.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT C.FID ").append("FROM t_meta_bizcloud A LEFT JOIN t_meta_bizapp B ON A.FID = B.FBIZCLOUDID ")
                .append("LEFT JOIN t_meta_mainentityinfo C  ON C.FBIZAPPID = B.FID ").append("WHERE A.FID = ? AND C.fenableimport = '1' ");
        SqlParameter[] params = { new SqlParameter(":FID", Types.VARCHAR, cloudId) };
        ResultSetHandler<List<String>> action = rs -> {
            // The fetch size is used only as the list's starting capacity.
            List<String> tempIdList = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                tempIdList.add(rs.getString("FID"));
            }
            return tempIdList;
        };
        // The query runs on the meta database route, with the single cloud id bound to the
        // placeholder.
        return DB.query(DBRoute.meta, sql.toString(), params, action);
    }

    /**
     * get cloud nodes, each with an empty child list
     * 
     * @return 云节点
     */
    private List<TreeNode> getCloudNodes() {
        // The service returns a holder node whose children are the clouds; a null holder or null
        // child list gives an empty result.
        TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "cloud");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null) {
            return new ArrayList<>();
        }
        for (TreeNode cloud : clouds) {
            // Each cloud's children are reset to an empty list, so no apps are shown before the
            // cloud is loaded.
            cloud.setChildren(new ArrayList<>());
        }
        return clouds;
    }

    /**
     * return app nodes of the given cloud
     * 
     * @param cloudNodeId 云节点id
     * @return 应用节点
     */
    protected List<TreeNode> getAppNodesBy(String cloudNodeId) {
        // The call is limited to the given cloud id and returns a holder node, then the cloud,
        // then that cloud's apps.
        TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(new String[] { cloudNodeId }, null, null, "app");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds != null && !clouds.isEmpty()) {
            // Only the first returned cloud is used, since the request named a single cloud.
            List<TreeNode> apps = clouds.get(0).getChildren();
            if (apps != null && !apps.isEmpty()) {
                for (TreeNode app : apps) {
                    if (app != null) {
                        // Null entries are skipped; each app gets an empty child list so its bills
                        // load on demand.
                        app.setChildren(new ArrayList<>(0));
                    }
                }
                return apps;
            }
            return new ArrayList<>();
        } else {
            return new ArrayList<>();
        }

    }

    /**
     * 查询应用所属主应用(type为0时即其本身)及该主应用下全部应用的id
     * @param appId 应用id
     * @return 应用id, 找不到应用时为空
     */
    private List<String> getAppIdsBy(String appId) {
        // Finds the master app of appId: an app of type "0" is its own master, and any other type
        // points to its master through masterid. Example: for extension app E with masterid M, the
        // master is M and the result is M plus every app whose masterid is M. An unknown id yields
        // "" and so an empty list.
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        String masterId = allApps.stream().filter(obj -> StringUtils.equals(appId, obj.getString("id"))).findFirst().map(app -> {
            String tType = app.getString("type");
            if (StringUtils.equals("0", tType)) {
                return app.getString("id");
            }
            return app.getString("masterid");
        }).orElse("");
        if (StringUtils.isBlank(masterId)) {
            return new ArrayList<>();
        }
        // The full app list is scanned a second time to collect the master and all apps that point
        // to it.
        return allApps.stream().filter(obj -> {
            String tId = obj.getString("id");
            String tMasterId = obj.getString("masterid");
            return StringUtils.equals(masterId, tId) || StringUtils.equals(masterId, tMasterId);
        }).map(obj -> obj.getString("id")).collect(Collectors.toList());
    }

    /**
     * return bill nodes of the given apps
     * 
     * @param appIds 应用id
     * @return 单据节点
     */
    protected List<TreeNode> getBillNodesBy(List<String> appIds) {
        String fields = "id, number, name, bizappid";
        /**
         * modeltype in ('BaseFormModel','BillFormModel','QueryListModel','KMModel') and 
         * istemplate = '0' and
         * enableimport= '1' and
         * bizappid in (appIds)
         */
        QFilter modelTypeFilter = new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel", "KMModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);
        QFilter enableImportFilter = new QFilter("enableimport", "=", Boolean.TRUE);
        QFilter appIdFilter = new QFilter("bizappid", "in", appIds);
        QFilter[] filters = { modelTypeFilter, isTemplateFilter, enableImportFilter, appIdFilter };
        filters = RunModeServiceHelper.getEntityIdBlacklistFilters(filters, "dentityid");
        // A single load covers all the given app ids, using the "in" filter.
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", fields, filters);
        List<TreeNode> billNodes = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            String nodeId = object.getString("id");
            // The name is localized, and toString gives its text for the node label.
            String name = object.getLocaleString("name").toString();
            // The parent id is the bill's own app, which for extension apps differs from the
            // clicked app node.
            String parentId = object.getString("bizappid_id");
            // 业务模型编码
            String data = object.getString("number");
            TreeNode node = createTreeNode(nodeId, name, parentId, data);
            billNodes.add(node);
        }
        return billNodes;
    }

    /**
     * create a tree node
     * 
     * @param nodeId 节点id
     * @param name 节点名称
     * @param parentId 父节点id
     * @param data 节点数据
     * @return 树节点
     */
    private TreeNode createTreeNode(String nodeId, String name, String parentId, String data) {
        // Only the text, parent id, id and data are set on the node.
        TreeNode node = new TreeNode();
        node.setText(name);
        node.setParentid(parentId);
        node.setId(nodeId);
        node.setData(data);
        return node;
    }

}
