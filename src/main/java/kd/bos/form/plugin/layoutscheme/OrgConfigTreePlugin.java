/*
 * Backs a tree list of page-layout schemes: the left tree shows clouds, then their business apps,
 * then the bill and base forms in each app, and the list on the right is filtered by the selected
 * node. Cloud and app node ids get the prefixes cloud_ and app_, which buildTreeListFilter and
 * getChildNodes read back to tell node kinds apart. setFilter and getCloudNodes both hide apps
 * outside the user's admin app range and apps that are disabled, together with their extension
 * apps. The allocation operation looks up the chosen scheme's form, app, cloud and main org
 * function and passes them to a modal allocation-type form. The refresh operation is taken over so
 * that the tree is rebuilt and the focused node is kept.
 */
package kd.bos.form.plugin.layoutscheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityObjectReader;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.layoutscheme.scheme.LayoutSchemeEditPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.CollectionUtils;

public class OrgConfigTreePlugin extends StandardTreeListPlugin implements ItemClickListener {

	private static Log log = LogFactory.getLog(OrgConfigTreePlugin.class);
	public static final String BILLLISTAP = "billlistap";
	public static final String BOS_FORM_BUSINESS = "bos-form-business";

	// 节点前缀
	private static final String PREFIX_APP = "app_"; // 业务应用

	private static final String PREFIX_CLOUD = "cloud_"; // 中台

	/**
	 * List field holding the scheme's form; buildTreeListFilter compares it with form numbers.
	 */
	private static final String KEY_BILLFORMID = "formnumber";
	private static final String BTN_NEW = "btnnew"; // 新增

	private static final String BTN_EDIT = "btnedit"; // 修改

	private static final String BTN_DELETE = "btndel"; // 删除

	private static final String BTN_LISTALLOT = "allocation"; // 分配

	private static final String BTN_ALLOTQUERY = "allotquery";// 查看分配数据
	/**
	 * Path from the scheme's form to its business app id; setFilter filters on it.
	 */
	private static final String APP_ID = "formnumber.bizappid.id";

	@Override
	public void initialize() {
		super.initialize();

		// Hides the new, edit and delete buttons every time the list is initialised.
		this.getView().setVisible(Boolean.FALSE, new String[]{BTN_NEW, BTN_EDIT, BTN_DELETE});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		final String itemKey = evt.getItemKey();
		// Exactly one selected row is needed. With more rows a tip is shown, and with none nothing
		// happens.
		if (BTN_ALLOTQUERY.equals(itemKey)) {
			BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
			int[] rows = billList.getEntryState().getSelectedRows();
			if (rows.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "OrgConfigTreePlugin_0", "bos-form-business", new Object[0]));
			} else if (rows.length == 1) {
				// Opens the bos_assignscheme list and passes it the focused row's primary key as
				// rowPkId.
				ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_assignscheme", true, 0, true);
				showParameter.setCustomParam("rowPkId", billList.getFocusRowPkId());
				this.getView().showForm(showParameter);
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String opk = evt.getOperateKey();
		if (BTN_LISTALLOT.equals(opk)) {
			BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
			int[] rows = billList.getEntryState().getSelectedRows();
			// Only more than one row is rejected. With zero or one selected row, the focused row
			// is used.
			if (rows.length > 1) {
				// 提示选一条数据
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "OrgConfigTreePlugin_0", "bos-form-business", new Object[0]));
			} else {
				Object rowPkId = billList.getFocusRowPkId();
				if (rowPkId == null) {
					return;
				}
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(rowPkId,"bos_newpageconfig");
				String enable = obj.getString("enable");
				DynamicObject formNumber = obj.getDynamicObject("formnumber");
				String formId = (String) formNumber.getPkValue();
				LayoutSchemeEditPlugin pageScheme = new LayoutSchemeEditPlugin();
				String mainOrg = pageScheme.getOrgFuncId(formId);
				// Loads every bos_entityobject with its bizappid and scans for the record whose
				// first property equals formId. appId stays null when none matches.
				DynamicObject[] appDynamic = BusinessDataServiceHelper.load("bos_entityobject", "bizappid", new QFilter[0]);
				String appId = null,cloudId = null;
				for (DynamicObject d :appDynamic) {
					if(String.valueOf(d.get(0)).equals(formId)) {
						DynamicObject app =(DynamicObject) d.get("bizappid");
						appId = (String) (app.get(0));
						break;
					}
				}

				// Loads the app record to get its cloud; the reference is read by property index
				// 2, and the cloud id is its first property.
				DynamicObject[] cloudDynamic = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud", new QFilter[]
						{
								new QFilter("id", "=", appId)
						});

				DynamicObject cloudObj =(DynamicObject) cloudDynamic[0].get(2);
				cloudId = (String) cloudObj.get(0);

				// Allocation is only allowed when the scheme's enable value is "1". The custom
				// param keys set here are the ones SkipAllocationTypePlugin reads from its show
				// parameter.
				if ("1".equals(enable))
				{
					FormShowParameter formShowParameter = new FormShowParameter();
					formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
					formShowParameter.setFormId("bos_selallocationty");
					formShowParameter.setCustomParam("mainOrg", mainOrg);
					formShowParameter.setCustomParam("appId", appId);
					formShowParameter.setCustomParam("formId", formId);
					formShowParameter.setCustomParam("cloudId", cloudId);
					// schemeName carries the row's primary key, not a display name.
					formShowParameter.setCustomParam("schemeName", rowPkId);
					this.getView().showForm(formShowParameter);
				}
				else {
					this.getView().showErrorNotification(ResManager.loadKDString("该界面方案被禁用，请启用之后再进行分配。", "OrgConfigTreePlugin_4", "bos-form-business", new Object[0]));
				}
			}
		} else if ("delete".equals(opk) && evt.getOperationResult().isSuccess()) {
			List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
			if (successPkIds.isEmpty()) {
				return;
			}
		} else if ("refresh".equals(opk)) {
			((ListView)this.getView()).refresh();
		} else if ("disable".equals(opk) || "enable".equals(opk)) {
			// Clears the cache held by LayoutSchemeEditPlugin after a scheme's enable state
			// changes.
			LayoutSchemeEditPlugin.removeCache();
		}
	}

	@Override
	public void initializeTree(EventObject e) {
		this.initTree();
	}

	/**
	 * Lazy loading of a node's children goes entirely through getChildNodes.
	 */
	public void refreshNode(RefreshNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		List<TreeNode> childNodes = this.getChildNodes(nodeId);
		e.setChildNodes(childNodes);
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		String nodeId = e.getNodeId().toString();
		QFilter[] billFilters = new QFilter[]{new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"})};
		Object[] billFormIds = null;
		if (!this.isTopNodeId(nodeId)) {
			if (nodeId.startsWith(PREFIX_CLOUD)) {
				String cloudId = StringUtils.substringAfter(nodeId, "_");
				billFormIds = EntityObjectReader.loadEntityNumbersInCloud(cloudId, billFilters);
			} else if (nodeId.startsWith(PREFIX_APP)) {
				String appId = StringUtils.substringAfter(nodeId, "_");
				billFormIds = EntityObjectReader.loadEntityNumbersInApp(appId, billFilters);
			} else {
				billFormIds = new Object[]{nodeId};
			}
		}

		if (billFormIds != null) {
			QFilter filter = null;
			// A single form number uses "="; any other count, empty included, uses "in".
			if (billFormIds.length == 1) {
				filter = new QFilter(KEY_BILLFORMID, "=", billFormIds[0]);
			} else {
				filter = new QFilter(KEY_BILLFORMID, "in", billFormIds);
			}

			e.addQFilter(filter);
		}
		// The event is always cancelled, including for the root node, where no filter is added.
		e.setCancel(true);
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		// Only the refresh operation is intercepted. The focused node id is saved before the tree
		// is rebuilt from root "-1" and the view's nodes are replaced.
		if (evt.getSource() instanceof Refresh && StringUtils.equals("refresh", ((Refresh) evt.getSource()).getOperateKey())) {
			String focusId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
			this.getTreeModel().refreshNode("-1");
			TreeNode root = this.getTreeModel().getRoot();
			this.getTreeListView().getTreeView().deleteAllNodes();
			this.getTreeListView().getTreeView().addNode(root);
			// Searches up to depth 20 for the node that had focus. If it no longer exists, focus
			// falls back to the root.
			TreeNode focusNode = (TreeNode) root.getTreeNode(focusId, 20);
			if (focusNode == null) {
				focusNode = root;
			}

			focusNode.setExpend(true);
			this.getTreeListView().getTreeView().focusNode(focusNode);
			this.getTreeListView().refreshTreeNode(focusNode.getId(), true);
			// Cancelling stops the standard refresh after the tree has been rebuilt here.
			evt.setCancel(true);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {

		// With an admin app range, the list is limited to the admin's apps minus extension apps of
		// disabled apps. An empty range gives an empty "in" list, so no app matches. Without a
		// range, disabled apps and their extensions are excluded.
		AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId(),true);
		if (adminAppResult.needAdminAppRange()) {
			List<String> adminAppIds = adminAppResult.getAppIds();
			if(!CollectionUtils.isEmpty(adminAppIds)){
				Set<String> extendAppIds = getExtendAppIds();
				if (!extendAppIds.isEmpty()) {
					adminAppIds.removeAll(extendAppIds);
				}
				QFilter adminAppFilter = new QFilter(APP_ID, "in", adminAppIds);
				e.addCustomQFilter(adminAppFilter);
			} else{
				QFilter adminFilter = new QFilter(APP_ID, "in", Collections.emptyList());
				e.addCustomQFilter(adminFilter);
			}
		} else {
			Set<String> disableObjIds = getDisabledAppIds();
			QFilter filter = new QFilter(APP_ID,"not in",disableObjIds);
			e.addCustomQFilter(filter);
		}

	}

	/**
	 * 获取禁用应用的扩展应用id
	 */
	private Set<String> getExtendAppIds() {
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		return getExtendAppIds(disabledAppIds);
	}
	/**
	 * 返回禁用的应用id(包含其扩展应用)
	 */
	private Set<String> getDisabledAppIds(){
		Set<String > disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		Set<String> extendAppIds = getExtendAppIds(disabledAppIds);
		disabledAppIds.addAll(extendAppIds);
		return disabledAppIds;
	}
	/**
	 * 获取以给定应用为原应用的扩展应用id
	 */

	private Set<String> getExtendAppIds(Set<String > bizAppId) {

		String selectFields = "id";
		QFilter[] filters ={new QFilter("masterid","in",bizAppId)};
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_devportal_bizapp", selectFields, filters);
		Set<String> extendAppIds = new HashSet<>();
		if(dynamicObjects!=null && dynamicObjects.size()>0){
			for (DynamicObject dynamicObject : dynamicObjects) {
				String id = dynamicObject.getString("id");
				if(StringUtils.isNotBlank(id)){
					extendAppIds.add(id);
				}
			}
		}
		return extendAppIds;
	}
	// 初始化根节点
	private void initTree() {
		TreeNode root = new TreeNode();
		root.setId("-1");
		root.setText(ResManager.loadKDString("全部", "OrgConfigTreePlugin_3", "bos-form-business", new Object[0]));
		root.setParentid("");
		root.setIsOpened(true);
		root.addChildren(this.getCloudNodes());
		getTreeModel().setRoot(root);
		getTreeModel().setCurrentNodeId(root.getId());
	}

	/**
	 * Takes the clouds from the runtime subsystem tree and adds the cloud_ and app_ prefixes to
	 * the ids of the kept nodes. It drops disabled clouds, disabled apps, apps outside the admin
	 * range and clouds left with no apps. A missing tree gives an empty list.
	 */
	private List<TreeNode> getCloudNodes() {
		TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
		List<TreeNode> clouds = null;
		if (root != null) {
			clouds = root.getChildren();
		}

		if (clouds == null) {
			return new ArrayList(0);
		} else {
			Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();

			Set<String> disabledAppIds = this.getDisabledAppIds();

			AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId(),true);
			log.info("Cloud is diabled : {}, Appid is diabled : {}, needAdminAppRange : {}, rangeApp size : {}",
					disabledCloudIds,disabledAppIds,adminAppResult.needAdminAppRange(),
                    adminAppResult.getAppIds() == null ? "null" : adminAppResult.getAppIds().size());
			// Copies the admin app ids into a set for the per-app contains checks.
			Set<String> resultAppIdSet = new HashSet<String>(16);
			if (adminAppResult != null && adminAppResult.getAppIds() != null) {
				for (String appId : adminAppResult.getAppIds()) {
					resultAppIdSet.add(appId);
				}
			}
			Iterator cloudIterator = clouds.iterator();

			// The outer loop runs once: it returns after the inner loop has processed every cloud.
			while (true) {
				while (cloudIterator.hasNext()) {
					TreeNode cloud = (TreeNode) cloudIterator.next();
					String cloudId = cloud.getId();
					String cloudNodeId = "cloud_" + cloudId;
					cloud.setId(cloudNodeId);
					cloud.setData("cloud");
					List<TreeNode> apps = cloud.getChildren();
					// The disabled check uses the raw cloud id, read before the prefix was added.
					if (apps != null && !disabledCloudIds.contains(cloudId)) {
						Iterator appIterator = apps.iterator();

						while (appIterator.hasNext()) {
							TreeNode app = (TreeNode) appIterator.next();
							String appId = app.getId();
							String appNodeId = "app_" + appId;
							app.setId(appNodeId);
							app.setParentid(cloudNodeId);
							app.setData("app");
							// An app is out of range when a range applies and its raw id is not in
							// the set. For example, if the range holds only "A", app "B" is
							// removed.
							boolean adminNotCharge = adminAppResult.needAdminAppRange()
									&& (adminAppResult.getAppIds() == null || !resultAppIdSet.contains(appId)) ;
							if (!disabledAppIds.contains(appId) && !adminNotCharge) {
								// Kept apps get an empty child list; their forms are loaded later
								// through getChildNodes when the app_ node is refreshed.
								app.setChildren(new ArrayList(0));
							} else {
								appIterator.remove();
							}
						}

						// A cloud is removed once all its apps have been filtered out.
						if (apps.isEmpty()) {
							cloudIterator.remove();
						}
					} else {
						cloudIterator.remove();
					}
				}

				return clouds;
			}
		}
	}

	/**
	 * For the root it rebuilds the cloud nodes, and for an app_ node it loads that app's forms.
	 * Any other id returns the children already in the model tree, searched to depth 20. An app
	 * with no forms, or an unknown node, returns null.
	 */
	private List<TreeNode> getChildNodes(String parentId) {
		List<TreeNode> cloudNodes = null;
		if (this.getTreeModel().getRoot().getId().equals(parentId)) {
			cloudNodes = this.getCloudNodes();
		} else {
			if (parentId.startsWith(PREFIX_APP)) {
				List<TreeNode> billNodes = this.buildBillNodesInApp(parentId.substring(PREFIX_APP.length()));
				if (billNodes != null && !billNodes.isEmpty()) {
					return billNodes;
				}
			} else {
				TreeNode node = (TreeNode) this.getTreeModel().getRoot().getTreeNode(parentId, 20);
				if (node != null) {
					return node.getChildren();
				}
			}
		}
		return cloudNodes;
	}

	// 加载中台下应用下的单据
	private List<TreeNode> buildBillNodesInApp(String appId) {
		if (StringUtils.isBlank(appId)) {
			return new ArrayList(0);
		} else {
			QFilter[] filters = new QFilter[]{new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"})};
			List<TreeNode> billNodes = EntityObjectReader.buildBillNodesInApp(appId, filters);
			if (billNodes != null && !billNodes.isEmpty()) {
				Iterator billIterator = billNodes.iterator();

				while (billIterator.hasNext()) {
					TreeNode bill = (TreeNode) billIterator.next();
					String parentId = "app_" + appId;
					bill.setParentid(parentId);
				}
			}

			return billNodes;
		}
	}

	private boolean isTopNodeId(String currNodeId) {
		return currNodeId.equals(this.getTreeModel().getRoot().getId());
	}
}
