/*
 * Builds and drives a lazily loaded left-hand tree for an audit-log list, with a root, then
 * clouds, then applications, then forms. initTree fetches the runtime cloud/app tree, prefixes
 * node ids and tags each node's data with its kind, and leaves app nodes with empty children.
 * Expanding an app node, or running a keyword search, fills in its forms from the metadata
 * database. The page cache carries state between requests: the ids of nodes already loaded, the
 * last keyword, the ordered result ids and the index of the next result. A repeated search with
 * the same keyword steps through the cached results instead of searching again.
 */
package kd.bos.form.plugin.aduitlog;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 审计日志树形单据列表插件抽象类
 */
public abstract class AbstractAuditLogTreeListPlugin extends StandardTreeListPlugin implements TreeNodeQueryListener {

    /**
     * Toolbar button keys; setBarItemEnable either switches all three together or sets new against
     * edit and delete.
     */
    protected static final String BTN_NEW = "btnnew";

    protected static final String BTN_EDIT = "btnedit";

    protected static final String BTN_DELETE = "btndel";
    /**
     * 应用节点ID前缀
     */
    protected static final String PREFIX_APP = "app_";

    /**
     * 云节点ID前缀
     */
    protected static final String PREFIX_CLOUD = "cloud_";

    /**
     * 审计对象字段
     */
    protected static final String KEY_BIZOBJ = "bizobj";

    /**
     * 单据
     */
    protected static final String NODE_DATA_FORM = "form";

    /**
     * 应用
     */
    protected static final String NODE_DATA_APP = "app";

    /**
     * 云
     */
    protected static final String NODE_DATA_CLOUD = "cloud";

    /**
     * 树形控件
     */
    protected static final String KEY_TREEVIEW = "treeview";

    /**
     * 左侧树形加载块查询了孩子节点的应用集合
     */
    protected static final String LOADED_CHILDREN_NODE_ID_SET = "LOADED_CHILDREN_NODE_ID_SET";

    /**
     * 搜索关键字缓存key
     */
    protected static final String KEY_SEARCH_CACHE = "KEY_WORD_CACHE";

    /**
     * 关键字搜索结果列表缓存key
     */
    protected static final String SEARCH_RESULT_CACHE = "SEARCH_RESULT_CACHE";

    /**
     * 下一个搜索结果下标缓存key
     */
    protected static final String NEXT_INDEX = "NEXT_INDEX";

    /**
     * Resource project passed to ResManager for the search tip messages.
     */
    protected static final String BOS_PARAMETER = "bos-parameter";


    /**
     * Registers this plugin as the tree's node-query listener so queryTreeNodeChildren runs on
     * expansion; the null check covers a form without a treeview control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView) getView().getControl(KEY_TREEVIEW);
        if (treeView != null) {
            treeView.addTreeNodeQueryListener(this);
        }
    }

    /**
     * 初始化左侧树形列表
     * <p>
     * 查询所有云/应用节点
     */
    protected void initTree() {
        // Cloud nodes come back with prefixed ids and app children already emptied, ready to hang
        // under the root.
        List<TreeNode> cloudNodes = getCloudNodes();
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "AduitRulesTreeListPlugin_0", "bos-form-business"));
        root.setParentid("");
        // The root id "-1" is what clickNode's upward walk stops at and what doSortAndFilterNodes
        // treats as having no real focus, so changing it affects both.
        root.setId("-1");
        root.setIsOpened(true);
        root.setChildren(cloudNodes);

        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        // With the root selected, all three toolbar buttons start disabled.
        setBarItemEnable(false, true);
    }

    /**
     * With isSetAll true, every button gets the enable value; otherwise new gets it and
     * edit/delete get the opposite, e.g. enable=true gives new on, edit and delete off.
     */
    private void setBarItemEnable(boolean enable, boolean isSetAll) {
        if (isSetAll) {
            getView().setEnable(enable, BTN_NEW, BTN_EDIT, BTN_DELETE);
        } else {
            getView().setEnable(enable, BTN_NEW);
            getView().setEnable(!enable, BTN_EDIT, BTN_DELETE);
        }
    }

    /**
     * 获取所有云。应用节点，并组合成树形列表
     *
     * @return 云节点列表
     */
    private List<TreeNode> getCloudNodes() {
        List<TreeNode> clouds = null;
        // Only the returned root's children, the clouds, are used; a null root or null children
        // yields an empty list rather than null.
        TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null) {
            return new ArrayList<>();
        }

        // 移除无应用的云节点，并给云添加前缀
        Iterator<TreeNode> cloudIterator = clouds.iterator();
        while (cloudIterator.hasNext()) {
            TreeNode cloud = cloudIterator.next();
            // Rewrites ids in place, e.g. "x" becomes "cloud_x", so cloud and app ids stay
            // distinct in the single tree model; convertAppIds later strips the app prefix back
            // off for SQL.
            String cloudNodeId = PREFIX_CLOUD + cloud.getId();
            cloud.setId(cloudNodeId);
            cloud.setData(NODE_DATA_CLOUD);

            List<TreeNode> apps = cloud.getChildren();
            if (apps == null) {
                cloudIterator.remove();
                continue;
            }

            // 给应用添加前缀
            Iterator<TreeNode> appIterator = apps.iterator();
            while (appIterator.hasNext()) {
                TreeNode app = appIterator.next();
                String appNodeId = PREFIX_APP + app.getId();
                app.setId(appNodeId);
                // Points each app at the rewritten cloud id, since the original parent id no
                // longer matches any node and clickNode follows parentid upward.
                app.setParentid(cloudNodeId);
                app.setData(NODE_DATA_APP);
                // An empty list marks the app as not yet loaded; filterNeedLoadAppIds tests for
                // empty children to decide whether to query.
                app.setChildren(Collections.emptyList());
            }

            // 无应用节点，移除此云节点
            if (apps.isEmpty()) {
                cloudIterator.remove();
            }
        }

        return clouds;
    }

    /**
     * 展开树形节点时加载其孩子节点
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Looks the expanded node up in the stored model; only app nodes trigger a database query,
        // while clouds and forms are simply expanded.
        TreeView tree = (TreeView) evt.getSource();
        String nodeId = (String) evt.getNodeId();
        TreeNode treeNodeRoot = getTreeModel().getRoot();
        if (treeNodeRoot == null) {
            return;
        }

        TreeNode selectTreeNode = treeNodeRoot.getTreeNode(nodeId, 5);
        if (selectTreeNode == null) {
            return;
        }

        // 查询应用节点孩子节点(需要的是带前缀的id)
        String data = String.valueOf(selectTreeNode.getData());
        if (StringUtils.equalsIgnoreCase(data, NODE_DATA_APP)) {
            Set<TreeNode> searchParentNodes = new HashSet<>(1);
            searchParentNodes.add(selectTreeNode);
            // A one-element set yields the app's forms, whose parent id is the prefixed app id
            // built by the result handler.
            List<TreeNode> children = queryChildrenNodesByParentId(searchParentNodes);
            selectTreeNode.setChildren(children);
            tree.updateNode(selectTreeNode);
            // Writes the modified tree back into the model so later requests see the loaded
            // children.
            getTreeModel().setRoot(treeNodeRoot);
        }
        // Expands in every case, including when the node was not an app.
        tree.expand(nodeId);

    }

    /**
     * 左侧树形关键字搜索
     *
     * @param evt 事件参数
     */
    @Override
    public void search(SearchEnterEvent evt) {
        TreeView treeView = (TreeView) getView().getControl(KEY_TREEVIEW);
        TreeNode root = getTreeModel().getRoot();
        if (root == null) {
            return;
        }

        String key = evt.getText();
        if (StringUtils.isBlank(key)) {
            return;
        }
        // The cached keyword decides between a fresh search and stepping through the previous
        // results.
        String cacheKey = getPageCache().get(KEY_SEARCH_CACHE);
        // 首次搜索，或者第二次搜索不一样的关键字
        if (!key.equals(cacheKey)) {
            List<String> searchedEntitySet = searchNodeByKeyWord(treeView, root, key);
            if (searchedEntitySet.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "AduitRulesTreeListPlugin_1", BOS_PARAMETER));
            } else {
                // The list order from searchNodeByKeyWord is kept, so element 0 is the first match
                // at or after the current focus.
                String[] searchedEntityIdArray = searchedEntitySet.toArray(new String[]{});
                TreeNode firstNode = root.getTreeNode(searchedEntityIdArray[0]);
                clickNode(treeView, root, firstNode);
                // 刷新缓存
                getPageCache().put(SEARCH_RESULT_CACHE, SerializationUtils.toJsonString(searchedEntityIdArray));
                // Index 0 has just been shown, so the next press starts at 1; the keyword is
                // cached last, only when there were results.
                getPageCache().put(NEXT_INDEX, String.valueOf(1));
                getPageCache().put(KEY_SEARCH_CACHE, key);
            }
        } else {// 第二次搜索同样的关键字
            String resultCache = getPageCache().get(SEARCH_RESULT_CACHE);
            String[] searchNodeIds = SerializationUtils.fromJsonString(resultCache, String[].class);
            int cachedIndex = Integer.parseInt(getPageCache().get(NEXT_INDEX));
            // Wraps around: with three results, presses show 0, then 1, then 2; the next press
            // finds index 3 equal to the length, shows the finished tip and resets to 0 so the
            // cycle restarts.
            if (cachedIndex == searchNodeIds.length) {
                getView().showTipNotification(ResManager.loadKDString("已经完成搜索。", "AduitRulesTreeListPlugin_0", BOS_PARAMETER));
                getPageCache().put(NEXT_INDEX, "0");
                return;
            }
            int currentIndex = cachedIndex;
            TreeNode tmpNode = root.getTreeNode(searchNodeIds[currentIndex]);
            clickNode(treeView, root, tmpNode);
            // Stores the index after the one just shown.
            getPageCache().put(NEXT_INDEX, String.valueOf(++currentIndex));
        }
    }

    /**
     * 根据关键字带出树形列表
     *
     * @param tree treeView控件
     * @param root 树形根节点
     * @param key  关键字
     * @return 树形节点ID集合
     */
    private List<String> searchNodeByKeyWord(final TreeView tree, final TreeNode root, final String key) {
        // 从树形中搜索
        List<TreeNode> matchKeyWorkBySearchTree = root.getTreeNodeListByText(
                new LinkedList<>(), key, null, 100);
        // 从DB中搜索
        List<TreeNode> matchKeyWordBySearchDB = searchTreeNodeByKeyWord(key);
        // 如果均为空，说明不存在树形节点结构
        if (CollectionUtils.isEmpty(matchKeyWorkBySearchTree) && CollectionUtils.isEmpty(matchKeyWordBySearchDB)) {
            return Collections.emptyList();
        }

        // The loaded-id set and the cloud/app map decide which parents still need their children
        // queried.
        Set<String> loadedAppSet = getLoadedAppSet();
        Map<String, TreeNode> cloudAndAppIdToNodeMap = getcloudAndAppIdToNodeMap(root);
        Set<TreeNode> needLoadNodes = filterNeedLoadAppIds(cloudAndAppIdToNodeMap,
                loadedAppSet, matchKeyWordBySearchDB, matchKeyWorkBySearchTree);
        Map<String, List<TreeNode>> parentIdToChildrenMap = queryChildrenMapByNodeIds(needLoadNodes);
        for (Map.Entry<String, List<TreeNode>> entry : parentIdToChildrenMap.entrySet()) {
            String parentId = entry.getKey();
            List<TreeNode> children = entry.getValue();
            // Children whose parent id is not a cloud or app currently in the tree are ignored.
            if (!cloudAndAppIdToNodeMap.containsKey(parentId)) {
                continue;
            }
            TreeNode appTreeNode = root.getTreeNode(parentId);
            if (appTreeNode == null) {
                continue;
            }

            // Replaces any existing children of that parent wholesale with the queried list, or an
            // empty list.
            appTreeNode.setChildren(CollectionUtils.isEmpty(children) ? Collections.emptyList() : children);
        }
        // Pushes the tree to the control and model only when something was actually loaded.
        if (!parentIdToChildrenMap.isEmpty()) {
            tree.updateNode(root);
            getTreeModel().setRoot(root);
        }
        // Records the prefixed ids of every node just queried, cloud ids included, so later
        // searches skip them; the set is cached as JSON for the next request.
        loadedAppSet.addAll(needLoadNodes.stream().filter(Objects::nonNull).map(TreeNode::getId).collect(Collectors.toList()));
        getPageCache().put(LOADED_CHILDREN_NODE_ID_SET, SerializationUtils.toJsonString(loadedAppSet));

        // Matches that are still absent from the tree after loading are dropped while sorting.
        return sortAndFilterNotExistTreeNode(root, matchKeyWordBySearchDB, matchKeyWorkBySearchTree);
    }

    /**
     * 通过树形结构或者db搜索结果，需要被查询孩子节点的应用集合
     *
     * @param cloudAndAppIdToTreeNodeMap 云和应用id为key，值为树形节点Map
     * @param loadedAppSet               已经被加载的应用ID集合
     * @param matchKeyWordBySearchDB     db搜索结果
     * @param matchKeyWordBySearchTree   树形结构中搜索结果
     * @return 需要被加载子节点的入参节点
     */
    private Set<TreeNode> filterNeedLoadAppIds(Map<String, TreeNode> cloudAndAppIdToTreeNodeMap, Set<String> loadedAppSet,
                                               List<TreeNode> matchKeyWordBySearchDB, List<TreeNode> matchKeyWordBySearchTree) {
        // Collects parent nodes whose forms must be queried; duplicates by id are merged later in
        // queryChildrenMapByNodeIds, and nulls are filtered there.
        Set<TreeNode> needLoadAppIds = new HashSet<>(16);
        // 从db中搜索的到的单据，查询其所在应用未被加载(异步)的应用
        if (CollectionUtils.isNotEmpty(matchKeyWordBySearchDB)) {
            // Database results carry the form's prefixed app id as parent id, so a known, unloaded
            // app parent is queued.
            for (TreeNode treeNode : matchKeyWordBySearchDB) {
                if (StringUtils.equalsIgnoreCase((String) treeNode.getData(), NODE_DATA_FORM) && cloudAndAppIdToTreeNodeMap.containsKey(treeNode.getParentid())
                        && !loadedAppSet.contains(treeNode.getParentid())) {
                    needLoadAppIds.add(cloudAndAppIdToTreeNodeMap.get(treeNode.getParentid()));
                }
                // 搜索到的为应用节点
                if (StringUtils.equalsIgnoreCase((String) treeNode.getData(), NODE_DATA_APP) && cloudAndAppIdToTreeNodeMap.containsKey(treeNode.getParentid())
                        && !loadedAppSet.contains(treeNode.getParentid())) {
                    needLoadAppIds.add(cloudAndAppIdToTreeNodeMap.get(treeNode.getParentid()));
                    needLoadAppIds.add(cloudAndAppIdToTreeNodeMap.get(treeNode.getId()));
                }
            }
        }
        // 从树形结构中搜索到的应用，查询其本应用未被加载(异步)的应用
        if (CollectionUtils.isNotEmpty(matchKeyWordBySearchTree)) {
            for (TreeNode treeNode : matchKeyWordBySearchTree) {
                if (treeNode == null) {
                    continue;
                }
                //添加云节点中搜索的的云节点
                if (StringUtils.equalsIgnoreCase((String) treeNode.getData(), NODE_DATA_CLOUD) && cloudAndAppIdToTreeNodeMap.containsKey(treeNode.getId())) {
                    TreeNode node = cloudAndAppIdToTreeNodeMap.get(treeNode.getId());
                    if (CollectionUtils.isEmpty(node.getChildren())) {
                        needLoadAppIds.add(cloudAndAppIdToTreeNodeMap.get(treeNode.getId()));
                    }
                }
                // A matched app is queued only if it is not yet loaded and has no children; its
                // cloud is also queued when that cloud has no children.
                if (StringUtils.equalsIgnoreCase((String) treeNode.getData(), NODE_DATA_APP) && cloudAndAppIdToTreeNodeMap.containsKey(treeNode.getId()) && !loadedAppSet.contains(treeNode.getId())) {
                    TreeNode appNode = cloudAndAppIdToTreeNodeMap.get(treeNode.getId());
                    if (CollectionUtils.isEmpty(appNode.getChildren())) {
                        needLoadAppIds.add(cloudAndAppIdToTreeNodeMap.get(treeNode.getId()));
                    }
                    TreeNode cloudNode = cloudAndAppIdToTreeNodeMap.get(appNode.getParentid());
                    if (cloudNode != null && CollectionUtils.isEmpty(cloudNode.getChildren())) {
                        // 添加云
                        needLoadAppIds.add(cloudAndAppIdToTreeNodeMap.get(appNode.getParentid()));
                    }
                }
            }
        }
        return needLoadAppIds;
    }

    /**
     * 获取appId,应用节点的MAP
     *
     * @param root 树形
     * @return map key->id value->treeNode
     */
    private Map<String, TreeNode> getcloudAndAppIdToNodeMap(TreeNode root) {
        // Builds a flat id-to-node map of the two levels under the root, keyed by prefixed ids;
        // form nodes are not included.
        if (root == null) {
            return new HashMap<>(1);
        }

        Map<String, TreeNode> appMap = new HashMap<>(20);
        //容错处理，防止NPE
        for (TreeNode cloud : root.getChildren()) {
            if (cloud == null) {
                continue;
            }
            appMap.put(cloud.getId(), cloud);
            // Clouds without children are still mapped, so they can be found and queued for
            // loading.
            if (CollectionUtils.isEmpty(cloud.getChildren())) {
                continue;
            }
            for (TreeNode app : cloud.getChildren()) {
                if (app == null) {
                    continue;
                }
                appMap.put(app.getId(), app);
            }
        }

        return appMap;
    }

    /**
     * 根据关键字进行查询
     *
     * @param key 查询key
     * @return 该字段匹配出一个list,应用Id->表单Id->表单名称
     */
    private List<TreeNode> searchTreeNodeByKeyWord(final String key) {
        // Matches non-template forms of the three model kinds with import enabled whose id or name
        // in the current language contains the keyword, except one fixed form id.
        String sql = " select t.FBIZAPPID,tp.fmasterid, t.fid,tl.fname from T_META_MAINENTITYINFO as t " + "left join T_META_MAINENTITYINFO_L as tl on t.FID=tl.FID " + "left join t_meta_bizapp as tp on t.fbizappid = tp.fid " + " where (t.fid like ? or tl.fname like ? ) and t.FISTEMPLATE = '0' and tl.FLOCALEID=? and (t.FMODELTYPE=? "
                + " or t.FMODELTYPE=? or t.FMODELTYPE=?) and t.FENABLEIMPORT =? and t.FID not in ('bos_user_quickentry')";
        //从黑名单获取排除的表单
        String sqlStrEntityId = RunModeServiceHelper.getEntityNumFromBlacklist();
        if (StringUtils.isNotEmpty(sqlStrEntityId)) {
            sql += (" and t.FID not in (" + sqlStrEntityId + ")");
        }

        SqlParameter[] sqlParams = new SqlParameter[7];
        // The keyword is wrapped for a contains match, e.g. "vou" becomes "%vou%", and bound to
        // both the id and name tests.
        sqlParams[0] = new SqlParameter(Types.VARCHAR, "%" + key + "%");
        sqlParams[1] = new SqlParameter(Types.VARCHAR, "%" + key + "%");
        // Binds the current request language so only that locale's name row joins.
        sqlParams[2] = new SqlParameter(Types.VARCHAR, RequestContext.get().getLang().name());
        sqlParams[3] = new SqlParameter(Types.VARCHAR, "BaseFormModel");
        sqlParams[4] = new SqlParameter(Types.VARCHAR, "BillFormModel");
        sqlParams[5] = new SqlParameter(Types.VARCHAR, "QueryListModel");
        sqlParams[6] = new SqlParameter(Types.VARCHAR, "1");

        ResultSetHandler<List<TreeNode>> action = rs -> {
            List<TreeNode> formTreeNodes = new ArrayList<>(16);
            while (rs.next()) {
                // Prefers the master app id from t_meta_bizapp when it is not blank, e.g.
                // FBIZAPPID "a" with fmasterid "m" gives "app_m", otherwise "app_a", matching the
                // app node ids built in getCloudNodes.
                String nowAppId = rs.getString(1);
                String preAppId = rs.getString(2);
                String appId = nowAppId;
                if (StringUtils.isNotBlank(preAppId)) {
                    appId = preAppId;
                }
                appId = PREFIX_APP + appId;
                String formId = rs.getString(3);
                // A missing localized name becomes an empty string so the node text is never null.
                String name = rs.getString(4) == null ? "" : rs.getString(4);
                // Each row becomes a form-kind node, which is the kind filterNeedLoadAppIds tests
                // for.
                formTreeNodes.add(new TreeNode(appId, formId, name, NODE_DATA_FORM));
            }
            return formTreeNodes;
        };
        return DB.query(DBRoute.meta, sql, sqlParams, action);
    }

    /**
     * 根据应用id列表获取孩子节点
     *
     * @param needLoadNodes 需要加载孩子节点的云/应用ID集合
     * @return 该字段匹配出一个list,应用Id->表单Id->表单名称
     */
    private List<TreeNode> queryChildrenNodesByParentId(Set<TreeNode> needLoadNodes) {
        // Maps rows exactly as the keyword search does, so loaded children and search results
        // share the same ids and parent ids.
        ResultSetHandler<List<TreeNode>> action = rs -> {
            List<TreeNode> formTreeNodes = new ArrayList<>(16);
            while (rs.next()) {
                String nowAppId = rs.getString(1);
                // 优先使用父应用ID
                String preAppId = rs.getString(2);
                String appId = nowAppId;
                if (StringUtils.isNotBlank(preAppId)) {
                    appId = preAppId;
                }
                appId = PREFIX_APP + appId;
                String formId = rs.getString(3);
                String name = rs.getString(4) == null ? "" : rs.getString(4);
                formTreeNodes.add(new TreeNode(appId, formId, name, NODE_DATA_FORM));
            }
            return formTreeNodes;
        };

        // The parent ids are inlined into the SQL text, so this query runs without bound
        // parameters.
        String sql = getSql(needLoadNodes);
        return DB.query(DBRoute.meta, sql, action);
    }

    /**
     * 获取queryChildrenNodesByParentId 中的sql
     *
     * @param needLoadNodes 需要加载孩子节点的云/应用ID集合
     * @return 查询sql
     */
    private String getSql(Set<TreeNode> needLoadNodes) {
        // Selects forms whose own app or master app is in the id list; the %s slots take the list
        // twice and then the language name.
        String sql = " select t.FBIZAPPID, tp.fmasterid, t.fid,tl.fname from T_META_MAINENTITYINFO as t " + "left join T_META_MAINENTITYINFO_L as tl on t.FID=tl.FID " + "left join t_meta_bizapp as tp on t.fbizappid = tp.fid " + " where (t.FBIZAPPID in %s or tp.fmasterid in %s )" + " and" + " t.FISTEMPLATE = '0' and tl.FLOCALEID='%s'" + " and " + "(t.FMODELTYPE='BaseFormModel' or t.FMODELTYPE='BillFormModel' or t.FMODELTYPE='QueryListModel') " + "and t.FENABLEIMPORT ='1' and t.FID not in ('bos_user_quickentry')";

        //从黑名单获取排除的表单
        String sqlStrEntityId = RunModeServiceHelper.getEntityNumFromBlacklist();
        // Applies the same blacklist exclusion as the keyword search, appended before formatting.
        if (StringUtils.isNotEmpty(sqlStrEntityId)) {
            sql += (" and t.FID not in (" + sqlStrEntityId + ")");
        }

        String appIdString = convertAppIds(needLoadNodes);
        // Fills the placeholders in order: own-app list, master-app list, then the locale.
        return String.format(sql, appIdString, appIdString, RequestContext.get().getLang().name());
    }

    /***
     * 将需要加载子节点的ID拼装成sql需要的ID数组字符串
     *
     * @param needLoadNodes 需要加载孩子节点的应用ID集合
     * @return id数组字符串
     */
    private String convertAppIds(Set<TreeNode> needLoadNodes) {
        // Turns node ids into a parenthesized SQL list, e.g. app_a and app_b give "('a', 'b')";
        // ids without the app prefix, such as cloud ids, are kept as they are.
        return needLoadNodes.stream()
                            .filter(Objects::nonNull)
                            .map(TreeNode::getId)
                            .filter(Objects::nonNull)
                            .map(e -> {
                                // Removes only the leading prefix, so an app id that contains the
                                // prefix text again later keeps it.
                                if (e.startsWith(PREFIX_APP)) {
                                    return e.replaceFirst(PREFIX_APP, "");
                                }
                                return e;
                            })
                            .map(e -> "'" + e + "'")
                            .collect(Collectors.joining(", ", "(", ")"));
    }

    /**
     * 按树形先序顺序对匹配节点排序：焦点节点及其后的节点排在前面，焦点之前的节点排在后面，树中不存在的节点被过滤
     *
     * @param root 树形根节点
     * @param matchKeyWordBySearchDB   从db中搜索到的节点的ID集合
     * @param matchKeyWorkBySearchTree 从树形中搜索的到的节点的ID集合
     * @return 排序后的ID集合
     */
    private List<String> sortAndFilterNotExistTreeNode(TreeNode root, List<TreeNode> matchKeyWordBySearchDB, List<TreeNode> matchKeyWorkBySearchTree) {
        TreeView treeView = (TreeView) getView().getControl(KEY_TREEVIEW);
        // The tree's current focus decides where the ordered results begin.
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // A set, so a form found both in the tree and in the database appears once.
        Set<String> allMatchKeyWordNodes = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(matchKeyWordBySearchDB)) {
            allMatchKeyWordNodes.addAll(matchKeyWordBySearchDB.stream().map(TreeNode::getId).collect(Collectors.toSet()));
        }
        if (CollectionUtils.isNotEmpty(matchKeyWorkBySearchTree)) {
            allMatchKeyWordNodes.addAll(matchKeyWorkBySearchTree.stream().map(TreeNode::getId).collect(Collectors.toSet()));
        }

        return doSortAndFilterNodes(root, focusNodeId, allMatchKeyWordNodes);
    }

    /**
     * 对结点集合进行排序与过滤
     *
     * @param root    根节点
     * @param focusId 当前焦点id
     * @param nodeIds 过滤后的结点集合
     * @return 结点排序集合
     */
    public List<String> doSortAndFilterNodes(TreeNode root, String focusId, Set<String> nodeIds) {
        // Scores every node in preorder; ids without a score are not in the tree and are dropped.
        Map<String, Integer> scoreMap = new HashMap<>();
        scoreNodes(root, scoreMap, 0);
        // Without a usable focus, such as null, the root or an id not in the tree, matches are
        // sorted in plain preorder.
        if (focusId == null || focusId.equals("-1") || !scoreMap.containsKey(focusId)) {
            return nodeIds.stream().filter(scoreMap::containsKey).sorted(Comparator.comparingInt(scoreMap::get)).collect(Collectors.toList());
        }
        int focusScore = scoreMap.get(focusId);
        List<String> result = new ArrayList<>();
        List<String> afterFocus = new ArrayList<>();
        List<String> beforeFocus = new ArrayList<>();
        for (String nodeId : nodeIds) {
            if (!scoreMap.containsKey(nodeId)) {
                continue;
            }
            int score = scoreMap.get(nodeId);
            // Splits at the focus and wraps: with preorder scores root 0, cloud 1, app 2, form 3,
            // app 4, form 5 and focus on score 4, matches {3, 5, 2} order as 5, 2, 3.
            if (score >= focusScore) {
                afterFocus.add(nodeId);
            } else {
                beforeFocus.add(nodeId);
            }
        }
        afterFocus.sort(Comparator.comparingInt(scoreMap::get));
        beforeFocus.sort(Comparator.comparingInt(scoreMap::get));

        result.addAll(afterFocus);
        result.addAll(beforeFocus);
        return result;
    }


    /**
     * 按先序遍历为树形节点打分
     *
     * @param node 树形节点
     * @param scoreMap 分数Map,key->id,value->分数(从0起 ,每次递增1)
     * @param currentScore 当前更新的代表分数(scoreMap.value)
     * @return 最新的代表分数
     */
    private int scoreNodes(TreeNode node, Map<String, Integer> scoreMap, int currentScore) {
        if (node == null) {
            return currentScore;
        }
        // A node id seen twice keeps the score of its later visit, since put overwrites.
        scoreMap.put(node.getId(), currentScore);
        int nextScore = currentScore + 1;
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                nextScore = scoreNodes(child, scoreMap, nextScore);
            }
        }
        // Returns the next unused score, e.g. a root with two leaf children scores 0, 1 and 2 and
        // returns 3.
        return nextScore;
    }

    public void clickNode(TreeView tree, TreeNode root, TreeNode node) {
        // Focuses and clicks the node so the list on the right follows the selection.
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
        // 还没有加载子节点，开始往上寻找能点开的节点
        if (node.getChildren() == null) {
            String id = node.getParentid();
            TreeNode tmp;
            while (StringUtils.isNotBlank(id) && !StringUtils.equals("-1", id)) {
                tmp = root.getTreeNode(id, 16);
                if (tmp == null) {
                    break;
                }
                tree.expand(tmp.getId());
                id = tmp.getParentid();
            }
            // 自己有孩子节点，可以点开，则直接点开此节点
        } else {
            // App nodes with an empty but non-null list also take this branch and are expanded
            // directly.
            tree.expand(node.getId());
        }
    }

    /**
     * 获取已经加载孩子节点的应用集合
     * @return 应用ID集合
     */
    private Set<String> getLoadedAppSet() {
        // Defaults to an empty set when nothing is cached; otherwise returns the ids written by
        // searchNodeByKeyWord.
        Set<String> loadedAppSet = new LinkedHashSet<>(16);
        String loadAppIdSetJson = getPageCache().get(LOADED_CHILDREN_NODE_ID_SET);
        if (StringUtils.isNotBlank(loadAppIdSetJson)) {
            loadedAppSet = SerializationUtils.fromJsonString(loadAppIdSetJson, Set.class);
        }

        return loadedAppSet;
    }

    /**
     * 查询应用结点集合的孩子结点，并组成菜单parentId-->子结点map
     *
     * @param needLoadNodes 需要加载孩子节点的入参节点
     * @return 孩子结点Map
     */
    private Map<String, List<TreeNode>> queryChildrenMapByNodeIds(Set<TreeNode> needLoadNodes) {
        // Returns early on no input, so no query runs with an empty id list.
        if (CollectionUtils.isEmpty(needLoadNodes)) {
            return new HashMap<>();
        }

        // Merges nodes with the same id, e.g. one app queued from several matches, into a single
        // entry before querying.
        TreeSet<TreeNode> distinctNodes = needLoadNodes.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(TreeNode::getId))));
        List<TreeNode> treeNodes = queryChildrenNodesByParentId(distinctNodes);
        if (CollectionUtils.isEmpty(treeNodes)) {
            return new HashMap<>(1);
        }
        // Groups forms by their prefixed parent app id, dropping any without a parent id, so
        // searchNodeByKeyWord can attach each list under its app.
        return treeNodes.stream()
                .filter(node -> node.getParentid() != null)
                .collect(Collectors.groupingBy(TreeNode::getParentid, Collectors.toList()));
    }
}
