/*
 * Shows a tree of field groups with a grid of each group's fields, and lets the user hide or
 * reorder those fields before saving the result as a per-user setting. The group tree and the
 * initial per-group config (fieldConfigMap, a JSON map from node id to rows) arrive as custom
 * parameters. Edits are held in the page cache until confirm: propertyChanged records hide flags
 * by field key under fieldChangeConfig, and afterDoOperation snapshots a group's row order under
 * fieldSortConfig after each move. mergeFieldConfig lays both over the initial config whenever a
 * group is shown and again on confirm, when the merged map is saved and returned to the parent. A
 * search box cycles focus through the matching tree nodes.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class FieldConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String TREE_VIEW = "treeviewap";

    private static final String ENTRYENTITY = "entryentity";

    /** 多语资源所属项目标识 */
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    private static final String KEY_BUTTON_CONFIRM = "btnconfirm";

    @Override
    public void registerListener(EventObject e) {
        //给确认按钮添加点击事件
        addClickListeners(KEY_BUTTON_CONFIRM);
        TreeView treeView = getControl(TREE_VIEW);
        //树形分组点击事件监听
        treeView.addTreeNodeClickListener(this);
        //查询控件绑定enter事件
        Search search = getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //基本信息
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String entityFormId = (String) customParams.get("entityFormId");
        String treeview = (String) customParams.get("treeview");
        String fieldConfigRows = (String) customParams.get("fieldConfigRows");
        this.getPageCache().put("fieldConfigRows", fieldConfigRows);
        //构建树型节点内容
        if (StringUtils.isNotBlank(treeview)) {
            // The root node is hidden, so its children are the visible groups. With no children,
            // the toolbar is hidden, the grid is emptied and no group is selected.
            TreeNode root = (TreeNode) SerializationUtils.fromJsonString(treeview, TreeNode.class);
            TreeView treeView = getControl(TREE_VIEW);
            treeView.addNode(root);
            treeView.setRootVisible(false);
            List<TreeNode> children = root.getChildren();
            if (children == null || children.isEmpty()) {
                this.getView().setVisible(false, "advcontoolbarap");
                this.getModel().deleteEntryData("entryentity");
                return;
            }
            //默认首个节点
            TreeNode treeNode = root.getChildren().get(0);
            // The first group is selected by default. The toolbar is hidden when that group is the
            // entity's own node.
            if (entityFormId.equals(treeNode.getId())) {
                this.getView().setVisible(false, "advcontoolbarap");
            }
            treeView.focusNode(treeNode);
            // Calling treeNodeClick directly fills the grid for the default group, as if the user
            // had clicked it.
            TreeNodeEvent evt = new TreeNodeEvent(treeView, treeNode.getParentid(), treeNode.getId());
            //触发树形节点点击事件
            this.treeNodeClick(evt);
        }
    }


    /**
     * 根据分组展示对应的字段集合
     *
     * @param evt 树形分组点击
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A click without a node id leaves the grid as it is.
        String nodeId = (String) evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        // The grid is cleared before it is refilled, so rows from the previously shown group do
        // not remain.
        this.getModel().deleteEntryData(ENTRYENTITY);
        TableValueSetter tableValueSetter = buildEntryInfoByNodeId(nodeId);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow(ENTRYENTITY, tableValueSetter);

    }

    /**
     * 根据节点标识 分录字段填充
     *
     * @param nodeId 当前节点标识
     */
    private TableValueSetter buildEntryInfoByNodeId(String nodeId) {

        // The addField order must match the argument order of addRow below: key, name, hide flag.
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("fieldkey");
        tableValueSetter.addField("fieldName");
        tableValueSetter.addField("ishide");
        String entityFormId = (String) this.getView().getFormShowParameter().getCustomParam("entityFormId");
        // The advcontoolbarap toolbar is shown only for an ordinary group. It is hidden for the
        // all-fields node "-1" and for the entity's own node.
        if ("-1".equals(nodeId) || entityFormId.equals(nodeId)) {
            this.getView().setVisible(false, "advcontoolbarap");
        } else {
            this.getView().setVisible(true, "advcontoolbarap");
        }
        List<Map<String, Object>> rows = getFieldConfigByNodeId(nodeId);
        for (Map<String, Object> row : rows) {
            tableValueSetter.addRow(row.get("fieldKey"), row.get("fieldName"), row.get("hide"));
        }
        return tableValueSetter;
    }

    /**
     * 获取节点对应的字段配置信息
     */
    private List<Map<String, Object>> getFieldConfigByNodeId(String nodeId) {
        // The merge runs on every call, so the grid always shows the latest cached hide flags and
        // row orders.
        Map<String, List<Map<String, Object>>> map = mergeFieldConfig();
        List<Map<String, Object>> fieldConfigRows = new ArrayList<Map<String, Object>>();
        // Node "-1" concatenates every group's rows, with groups in the merged map's iteration
        // order.
        if ("-1".equals(nodeId)) {
            //查询全部
            if (!CollectionUtils.isEmpty(map)) {
                for (Entry<String, List<Map<String, Object>>> next : map.entrySet()) {
                    if (!next.getValue().isEmpty()) {
                        fieldConfigRows.addAll(next.getValue());
                    }
                }
            }
        } else {
            // An unknown node id yields an empty list, which leaves the grid empty.
            List<Map<String, Object>> currentConfig = map.get(nodeId);
            if (!CollectionUtils.isEmpty(currentConfig)) {
                fieldConfigRows.addAll(currentConfig);
            }
        }
        return fieldConfigRows;
    }

    /**
     * 合并暂存的字段配置至初始字段配置
     */
    private Map<String, List<Map<String, Object>>> mergeFieldConfig() {
        // Without a fieldConfigMap parameter, an empty map is returned and any cached edits are
        // not applied.
        Map<String, List<Map<String, Object>>> map = new HashMap();
        String fieldConfigMap = (String) this.getView().getFormShowParameter().getCustomParam("fieldConfigMap");
        if (StringUtils.isNotBlank(fieldConfigMap)) {
            // The parameter is parsed afresh on each call, so the hide flags written below never
            // change the parameter itself. Edits persist only in the page cache.
            map = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(fieldConfigMap, Map.class);
            if (!map.isEmpty()) {
                Map<String, List<Map<String, Object>>> sortConfig = new HashMap(1);
                if (this.getPageCache().get("fieldSortConfig") != null) {
                    sortConfig = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(this.getPageCache().get("fieldSortConfig"), Map.class);
                }
                Map<String, Boolean> fieldChangeConfig = new HashMap<String, Boolean>();
                Set<String> fieldKeys = new HashSet<String>();
                if (this.getPageCache().get("fieldChangeConfig") != null) {
                    fieldChangeConfig = (Map<String, Boolean>) SerializationUtils.fromJsonString(this.getPageCache().get("fieldChangeConfig"), Map.class);
                }
                if (!fieldChangeConfig.isEmpty()) {
                    fieldKeys = fieldChangeConfig.keySet();
                }
                if (!sortConfig.isEmpty()) {
                    // A saved order for a group replaces that group's whole initial row list,
                    // matched by node id.
                    map.putAll(sortConfig);
                }
                if (!CollectionUtils.isEmpty(map)) {
                    for (Entry<String, List<Map<String, Object>>> next : map.entrySet()) {
                        if (!next.getValue().isEmpty()) {
                            // Hide flags are applied after the order overlay, so a toggle made
                            // after a move still wins. Example: the sort snapshot holds field A
                            // with hide false, the user then ticks A, and fieldChangeConfig {A:
                            // true} sets A's hide to true. Flags are keyed by field key alone, so
                            // they apply in every group that lists that key.
                            for (Map<String, Object> row : next.getValue()) {
                                // Every row is expected to carry a fieldKey, since it is read with
                                // toString here.
                                String fieldKey = row.get("fieldKey").toString();
                                if (!fieldChangeConfig.isEmpty() && fieldKeys.contains(fieldKey)) {
                                    row.put("hide", fieldChangeConfig.get(fieldKey));
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("ishide".equals(name)) {
            // Every entry of the change set is recorded. The flag is keyed by field key
            // rather than by row index, so it still matches after rows move or another group is
            // shown.
            Map<String, Boolean> fieldChangeConfig;
            if (this.getPageCache().get("fieldChangeConfig") != null) {
                fieldChangeConfig = (Map<String, Boolean>) SerializationUtils.fromJsonString(this.getPageCache().get("fieldChangeConfig"), Map.class);
            } else {
                fieldChangeConfig = new HashMap<String, Boolean>();
            }
            // A later toggle of the same field overwrites the earlier value. The whole map is
            // serialized back into the cache on each change.
            for (ChangeData changeData : e.getChangeSet()) {
                Boolean newValue = (Boolean) changeData.getNewValue();
                int rowIndex = changeData.getRowIndex();
                String value = (String) this.getModel().getValue("fieldkey", rowIndex);
                fieldChangeConfig.put(value, newValue);
            }
            this.getPageCache().put("fieldChangeConfig", SerializationUtils.toJsonString(fieldChangeConfig));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        // After a row moves up or down, the full current order of the focused group's grid is
        // captured.
        if (StringUtils.equals("moveentryup", op.getType()) || StringUtils.equals("moveentrydown", op.getType())) {
            TreeView treeView = getControl(TREE_VIEW);
            /** 获取当前焦点节点 */
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            // Without a focused node there is no group to key the order by, so nothing is stored.
            if (focusNodeId == null) {
                return;
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            List<Map<String, Object>> config = new ArrayList<Map<String, Object>>();
            for (DynamicObject obj : entryentity) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("fieldKey", obj.getString("fieldkey"));
                map.put("fieldName", obj.getLocaleString("fieldName"));
                map.put("hide", obj.getBoolean("ishide"));
                // Each snapshot row also keeps its current hide flag and seq. mergeFieldConfig
                // still applies any later toggles on top of it.
                map.put("seq", obj.getInt("seq"));
                config.add(map);
            }
            //暂存分录排序字段顺序配置信息
            Map<String, List<Map<String, Object>>> fieldSortConfig = new HashMap();
            if (this.getPageCache().get("fieldSortConfig") != null) {
                fieldSortConfig = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(this.getPageCache().get("fieldSortConfig"), Map.class);
            }
            // A newer snapshot for the same group replaces the older one.
            fieldSortConfig.put(focusNodeId, config);
            this.getPageCache().put("fieldSortConfig", SerializationUtils.toJsonString(fieldSortConfig));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (KEY_BUTTON_CONFIRM.equals(control.getKey())) {
            Map<String, Object> result = new HashMap<String, Object>(2);
            // Nothing is saved or returned unless at least one field was toggled or moved. The
            // view closes in either case.
            if (this.getPageCache().get("fieldSortConfig") != null || this.getPageCache().get("fieldChangeConfig") != null) {
                Map<String, List<Map<String, Object>>> userFieldConfig = mergeFieldConfig();
                if (!userFieldConfig.isEmpty()) {
                    //保存配置信息至用户配置中
                    UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), getSettingKey(), SerializationUtils.toJsonString(userFieldConfig));
                    result.put("fieldConfig", userFieldConfig);
                }
            }
            if (!CollectionUtils.isEmpty(result)) {
                this.getView().returnDataToParent(result);
            }
            this.getView().close();
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // The tree is rebuilt from the treeview parameter on each search, so matches come from the
        // tree as it was passed in.
        String node = (String) this.getView().getFormShowParameter().getCustomParam("treeview");
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(node, TreeNode.class);
        doSearch(searchText, rootNode, this.getView());
    }


    /**
     * doSearch 用于查找与参数text相同的节点， 查找下一个匹配的节点时，使用上回找到的 结果列表，若没有再查询，若结果都定位完了，则从头开始
     */
    public static void doSearch(String searchText, TreeNode rootNode, IFormView view) {
        // Each cache key is prefixed with the page id, so every page keeps its own search state.
        IPageCache pageCache = view.getService(IPageCache.class);
        /** 用于查找相同的节点 **/
        String searchNodesCacheKey = view.getPageId() + "_" + "searchNodes";
        /** 查询到的所有节点 **/
        String matchNodesCacheKey = view.getPageId() + "_" + "matchNodes";
        /** 上次查询文本 **/
        String oldSearchTextCacheKey = view.getPageId() + "_" + "oldSearchText";
        /** 当前节点索引 **/
        String searchIndexCacheKey = view.getPageId() + "_" + "searchIndex";

        // 上次查询文本
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);

        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // 1. 查询条件变更 2.第一次进行查询
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else { // 使用缓存中的匹配节点继续搜索
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // No match shows a tip. The caches are reset, so the next press searches again from the
        // start.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            view.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "FieldConfigPlugin_0", BOS_FORM_BUSINESS, new Object[0]));
        } else {
            // A treekey cache entry can name a different tree control. Without one, this form's
            // treeviewap is used.
            String treeKey = pageCache.get("treekey");
            if (StringUtils.isBlank(treeKey)) {
                treeKey = TREE_VIEW;
            }
            TreeView treeView = view.getControl(treeKey);
            if (treeView == null) {
                view.showTipNotification(
                        String.format(ResManager.loadKDString("未获取到标识为%s的树控件。", "FieldConfigPlugin_1", BOS_FORM_BUSINESS, new Object[0]),
                                treeKey));
                return;
            }
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // The cached index is the next match to focus, and it wraps to 0 once it reaches
                // the list size. Example with 3 matches: the first press after a new search reads
                // 0, focuses match 0 and stores 1. Presses two and three focus matches 1 and 2.
                // The fourth press reads 3, wraps to 0 and focuses the first match again.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }
                focusNode(treeView, rootNode, treeNodes.get(indexCache));
                indexCache += 1;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                focusNode(treeView, rootNode, treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The working list is written back so the next press reuses it without searching
            // again.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Expands every ancestor first so the node is visible, then focuses the node and passes its
     * parent and id to the tree's treeNodeClick.
     */
    private static void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * 展开所有父节点
     *
     * @param treeView 树控件
     * @param rootNode 根节点
     * @param node     当前选中节点
     */
    private static void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // Recursion expands from the topmost ancestor down to the direct parent. A parent id not
        // found under rootNode ends the walk at that level.
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode parentNode = rootNode.getTreeNode(parentid);
            if (parentNode != null) {
                expandParents(treeView, rootNode, parentNode);
                treeView.expand(parentid);
            }
        }
    }

    private String getSettingKey() {
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("entityFormId");

        // The setting key is tied to the entity form, so each form keeps its own field
        // configuration for each user.
        return formId + ".layout.fieldConfig";
    }

}
