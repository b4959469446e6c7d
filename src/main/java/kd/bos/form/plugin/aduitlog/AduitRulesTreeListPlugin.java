/*
 * Tree-list plugin for audit log rule configuration. The tree has a root, cloud nodes (ids
 * containing "cloud_"), app nodes ("app_") and bill nodes whose id is the business object id.
 * Choosing a node narrows the list by bizobj. Cloud and app nodes resolve to the entity ids
 * beneath them through queries on the metadata route, a bill node matches its own id, and the root
 * applies no filter. The current node also decides whether an opened bill gets a "nodeId" custom
 * parameter.
 */
package kd.bos.form.plugin.aduitlog;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * 
 * 审计日志规则配置树形列表插件
 *
 */
public class AduitRulesTreeListPlugin extends AbstractAuditLogTreeListPlugin implements RowClickEventListener, ItemClickListener {

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		// Base setup runs first; then the new, edit and delete toolbar buttons are hidden.
		super.initialize();
		//隐藏工具栏按钮
        this.getView().setVisible(false, new String[]{"btnnew","btnedit","btndel"});
    }
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
	};

	/**
	 * 刷新树形控件节点
	 */
	public void refreshNode(RefreshNodeEvent e) {
		// Children are served from the tree model already built, not loaded again.
		String nodeId = e.getNodeId().toString();
		// 获取子节点数据
		List<TreeNode> childNodes = getChildNodes(nodeId);
		e.setChildNodes(childNodes);
	}

	/**
	 * 获取子节点数据
	 * 
	 * @param parentId 父节点ID
	 * @return
	 */
	private List<TreeNode> getChildNodes(String parentId) {
		// A node that is missing or has no children yields an empty list rather than null.
		TreeNode root = this.getTreeModel().getRoot();
        TreeNode parent = root.getTreeNode(parentId,20);
        if(parent != null && parent.getChildren() != null && parent.getChildren().isEmpty() == false){
            return parent.getChildren();
        }
        return new ArrayList<>();
	}

	@Override
	public void initializeTree(EventObject e) {
		initTree();
	}
	

	/**
	 * 创建树节点
	 * 
	 * @param nodeId
	 * @param name
	 * @return
	 */
	private TreeNode createTreeNode(String nodeId, String name,String parentId,String data) {
		// TreeNode takes the parent id first, then node id, name and data, which is not this
		// helper's parameter order.
		TreeNode treeNode = new TreeNode(parentId, nodeId, name,data);
		return treeNode;
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent treenodeevent) {
        String nodeId = treenodeevent.getNodeId().toString();
        // The clicked id is cached under "nodeId" before the base click handling runs.
        getPageCache().put("nodeId", nodeId);
        super.treeNodeClick(treenodeevent);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();
        QFilter filter = null;
        // 对于顶层数据不做过滤
        if(isTopNodeId(nodeId)){
            return;
        }
        // 云节点
        if(nodeId.contains("cloud_")){
            // StringUtils.substringAfter takes the text after the first underscore, so "cloud_abc"
            // gives "abc". The same applies to "app_" ids.
            String cloudId = StringUtils.substringAfter(nodeId, "_");
            filter = new QFilter("bizobj", "in", getBillIdInCloud(cloudId));
        }

        // 应用节点
        else if(nodeId.contains("app_")){
            String appId = StringUtils.substringAfter(nodeId, "_");
            filter = new QFilter("bizobj", "in", getBillIdInApp(appId));
        }

        // 单据节点
        else {
            // Any node that is not the root, a cloud or an app is treated as a bill node whose id
            // is the bizobj value.
            filter = new QFilter("bizobj", "=", nodeId);
        }
        e.addQFilter(filter);
        // The event is cancelled only after its filter has been added.
        e.setCancel(true);
    }

    /**
     * 获取应用下的单据id列表
     * @return
     */
    private List<String> getBillIdInApp(String appId) {
        SqlParameter[] param = new SqlParameter[1];
        // The app id is bound as the single parameter. Only BillFormModel and BaseFormModel
        // entities are returned, and an app without any gives an empty list.
        param[0] = new SqlParameter(":FBIZAPPID", Types.VARCHAR, appId);
        String strSQL = "SELECT FID FROM t_meta_mainentityinfo WHERE FBIZAPPID = ? AND (FMODELTYPE = 'BillFormModel' OR FMODELTYPE = 'BaseFormModel') ";

        ResultSetHandler<List<String>> action = (ResultSet rs) -> {
            List<String> tempIdList = new ArrayList<>(10);
            while (rs.next()) {
                tempIdList.add(rs.getString("FID"));
            }
            return tempIdList;
        };

        return DB.query(DBRoute.meta, strSQL, param, action);

    }

    /**
     * 获取云下的单据id列表
     * @param cloudId
     * @return
     */
    private List<String> getBillIdInCloud(String cloudId) {
        SqlParameter[] param = new SqlParameter[1];
        param[0] = new SqlParameter(":FID", Types.VARCHAR, cloudId);
        // Walks from the cloud through its apps to their entities and collects every entity id,
        // with no model-type restriction, unlike the app query.
        String strSQL = "SELECT C.FID FROM t_meta_bizcloud A LEFT JOIN t_meta_bizapp B ON A.FID = B.FBIZCLOUDID LEFT JOIN t_meta_mainentityinfo C  ON C.FBIZAPPID = B.FID WHERE A.FID = ?";

        ResultSetHandler<List<String>> action = (ResultSet rs) -> {
            List<String> tempIdList = new ArrayList<>(10);
            while (rs.next()) {
                tempIdList.add(rs.getString("FID"));
            }
            return tempIdList;
        };

        return DB.query(DBRoute.meta, strSQL, param, action);
    }

    private boolean isTopNodeId(String currNodeId) {
        return currNodeId.equals(this.getTreeModel().getRoot().getId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        // When the current node is the root, focus is moved to the root node after binding.
        if(this.getTreeModel().getRoot().getId().equals(currentNodeId)){
            this.getTreeListView().focusRootNode();
        }
    }

    /**
     * 打开具体单据的详细信息页时，把单据节点信息带过去，用于打开规则配置页面对应的模型
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        super.beforeShowBill(e);
        BillShowParameter param = e.getParameter();
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        String rootId = this.getTreeModel().getRoot().getId();
        // 非云、应用及根节点
        if(!(currentNodeId.contains("cloud_") || currentNodeId.contains("app_") || rootId.equals(currentNodeId))){
            param.setCustomParam("nodeId",currentNodeId);
        }
    }
}
