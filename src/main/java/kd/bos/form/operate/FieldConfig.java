/*
 * Opens a modal field-configuration dialog for the current form and applies the user's choices
 * when it closes. It walks the live control tree from the form root and groups visible field
 * editors by their enclosing container, or by the form id for top-level fields. Grids, card
 * entries and anything hidden in the current status are skipped. Each group is merged with the
 * user's saved per-form setting, so saved order and hide flags take precedence over metadata
 * order. The groups are serialized into the dialog's custom parameters, and closedCallBack passes
 * the returned configuration to FieldConfigRenderUtils.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.FieldConfigRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.fieldconfig.FieldConfigRenderUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.report.ReportCommFilterPanelAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportMoreFilterPanelAp;
import kd.bos.metadata.treebuilder.ControlsTreeBuildOption;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 字段排序、隐藏功能
 */
public class FieldConfig extends DefaultDynamicFormOperate implements ICloseCallBack {


	private static final String KEY_ITEMS = "items";

	private static ControlsTreeBuildOption CONTROLOPTION = new ControlsTreeBuildOption();

	static {
		CONTROLOPTION.addInvalidClassTypes(FormAp.class);
		CONTROLOPTION.addInvalidClassTypes(FieldAp.class);
		CONTROLOPTION.addInvalidClassTypes(FilterContainerAp.class);
		CONTROLOPTION.addInvalidClassTypes(ReportFilterAp.class);
		CONTROLOPTION.addInvalidClassTypes(ReportCommFilterPanelAp.class);
		CONTROLOPTION.addInvalidClassTypes(ReportMoreFilterPanelAp.class);
		CONTROLOPTION.addInvalidClassTypes(EntryAp.class);
		CONTROLOPTION.addInvalidClassTypes(ToolbarAp.class);
	}

	/**
	 * This operation only opens the dialog. Any reordering is applied later in closedCallBack, so
	 * a fresh OperationResult is returned at once.
	 */
	@Override
	protected OperationResult invokeOperation(){
		showFieldConfigForm();
		return new OperationResult();
	}

	private void showFieldConfigForm() {
		// 获取表单id
		String formId = this.getView().getFormShowParameter().getFormId();
		// 获取表单对应的元数据的结构
		String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		// The runtime metadata is read by the id resolved from the form number. Its design meta,
		// built in the request language, supplies the formmeta Items list, which is used only to
		// look up group display names.
		AbstractMetadata abstractMetadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
		final String lang = RequestContext.get().getLang().toString();
		Map<String, Object> root = abstractMetadata.buildDesignMeta(lang);
		@SuppressWarnings("unchecked")
		Map<String, Object> formMetaInfo = (Map<String, Object>)root.get("formmeta");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> formContext = (List<Map<String, Object>>)formMetaInfo.get("Items");

		TreeNode ret = new TreeNode();
		ret.setId("-1");
		ret.setText("root");
		ret.setParentid("");
		ret.setIsOpened(true);
		List<TreeNode> childNodes = new ArrayList();

		// 获取页面的树形结构
		Control control = this.getView().getRootControl();
		// 存放字段排序、隐藏的集合
		Map<String, List<FieldConfigRow>> fieldConfigMap = new LinkedHashMap<>();
		// 临时将当前表单放入
		fieldConfigMap.put(formId, new ArrayList<>());
		// Only a FormRoot is walked. Any other root leaves just the empty form-id entry, which
		// mergeFieldConfig skips but which still becomes a tree node.
		if (control instanceof FormRoot) {
			List<Control> items = ((FormRoot)control).getItems();
			int seq = 1;
			List<FieldConfigRow> rootItemRows = new ArrayList<>();
			getSubItems(items, fieldConfigMap, rootItemRows, false, seq);
			if (rootItemRows.isEmpty()) {
				fieldConfigMap.remove(formId);
			} else {
				// Re-putting an existing key keeps its original slot in the LinkedHashMap. The
				// form's own group therefore stays ahead of the containers inserted during the
				// walk.
				fieldConfigMap.put(formId, rootItemRows);
			}
		}
		// 获取用户保存的字段排序、隐藏设置
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// A blank setting means nothing is saved. The map then stays empty, so every group keeps
		// its metadata order.
		String setting = UserConfigServiceHelper.getSetting(userId, getSettingKey());
		Map<String, List<Map<String, Object>>> userFieldConfig = new HashMap<>();
		if (StringUtils.isNotBlank(setting)) {
			// The JSON is read as an untyped map keyed like fieldConfigMap. Its values are lists
			// of row maps carrying fieldKey, seq and hide entries.
			userFieldConfig = SerializationUtils.fromJsonString(setting, Map.class);
		}
		List<FieldConfigRow> fieldConfigRows = new ArrayList<>();
		if (!fieldConfigMap.isEmpty()) {
			Set<String> keys = fieldConfigMap.keySet();
			// mergeFieldConfig only replaces values of keys already present, which leaves the key
			// set unchanged. Iterating the keys while merging therefore does not fail.
			for (String key : keys) {
				//组装字段隐藏排序数据
				mergeFieldConfig(fieldConfigMap, userFieldConfig,fieldConfigRows, key);
				//获取树节点名称
				String name = getContainerNameByKey(key, formContext);
				TreeNode node = new TreeNode("-1",key,name);
				childNodes.add(node);
			}
			ret.setChildren(childNodes);
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_fieldconfig");
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("entityFormId", formId);
		// The dialog receives the groups three ways: a tree of group names, the rows per group,
		// and all rows flattened in group order.
		customParams.put("treeview", SerializationUtils.toJsonString(ret));
		customParams.put("fieldConfigMap", SerializationUtils.toJsonString(fieldConfigMap));
		customParams.put("fieldConfigRows", SerializationUtils.toJsonString(fieldConfigRows));
		parameter.setCustomParams(customParams);
		// 处理页面弹出方式
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.getOpenStyle().setTargetKey("");
		// 添加回调
		CloseCallBack callback = new CloseCallBack();
		callback.setClassName(getClass().getName());
		// The class name and this action id identify the operation when the dialog closes.
		// closedCallBack acts only on "fieldConfig".
		callback.setActionId("fieldConfig");
		parameter.setCloseCallBack(callback);
		this.getView().showForm(parameter);
	}

	/**
	 * Merges one group. Saved rows come first in saved order; each keeps its saved seq and hide
	 * flag but takes its name from current metadata. Fields never saved follow in metadata order
	 * with their metadata seq. Saved rows with no fieldKey, or naming a field no longer present,
	 * are dropped. Example: metadata a, b, c and saved [c, a] gives c, a, b. The result replaces
	 * the group's entry and is appended to the flat list.
	 */
	private void mergeFieldConfig(Map<String, List<FieldConfigRow>> fieldConfigMap, Map<String, List<Map<String, Object>>> userFieldConfig, List<FieldConfigRow> fieldConfigRows, String key) {
		if (fieldConfigMap.get(key).isEmpty()) {
			return;
		}
		List<FieldConfigRow> rows = fieldConfigMap.get(key);
		List<FieldConfigRow> mergeRows = new ArrayList<>(rows.size());
		// When field keys repeat, the first row wins. The LinkedHashMap keeps metadata order for
		// the leftovers appended at the end.
		Map<String, FieldConfigRow> metaMap = rows.stream().collect(Collectors.toMap(FieldConfigRow::getFieldKey, Function.identity(),(oldVal, newVal) -> oldVal, LinkedHashMap::new));
		List<Map<String, Object>> userRows = userFieldConfig.get(key);
		if (!CollectionUtils.isEmpty(userRows)) {
			for (Map<String, Object> userRow : userRows) {
				if (userRow.get("fieldKey") == null) {
					continue;
				}
				String fieldKey = userRow.get("fieldKey").toString();
				FieldConfigRow fieldConfigRow = metaMap.get(fieldKey);
				//用户配置中元数据已不存在的字段不处理
				if (fieldConfigRow == null) {
					continue;
				}
				FieldConfigRow row = new FieldConfigRow();
				// A missing hide counts as false. seq is cast directly, so it must deserialize as
				// an Integer.
				row.setSeq((Integer) userRow.get("seq"));
				row.setHide(userRow.get("hide") != null && (Boolean) userRow.get("hide"));
				row.setFieldKey(fieldKey);
				row.setFieldName(fieldConfigRow.getFieldName());
				mergeRows.add(row);
				// Removing the matched field stops it from being re-added with the leftovers. A
				// second saved row for the same key then finds nothing and is skipped.
				metaMap.remove(fieldKey);
			}
		}
		mergeRows.addAll(metaMap.values());
		fieldConfigMap.put(key, mergeRows);
		fieldConfigRows.addAll(mergeRows);

	}

	/**
	 * Builds the per-form user-setting key; for example, form id "xyz" gives
	 * "xyz.layout.fieldConfig".
	 */
	private String getSettingKey() {
		String formId = this.getView().getFormShowParameter().getFormId();
		return formId + ".layout.fieldConfig";
	}

	/**
	 * Recursively collects field rows into fieldConfigRows and gives each visible container its
	 * own list in fieldConfigMap, keyed by its control key. A container that ends up with no
	 * fields is removed again. A hidden control's subtree is walked with null rows and isHide
	 * true, so nothing beneath it is collected.
	 */
	private void getSubItems(List<Control> items, Map<String, List<FieldConfigRow>> fieldConfigMap, List<FieldConfigRow> fieldConfigRows, boolean isHide,
							 int seq) {
		if (items.isEmpty()) {
			return;
		}
		for (Control item : items) {
			String itemKey = item.getKey();
			// 控件不可见/被隐藏/当前状态下未显示，不收集字段
			if (item.isInvisible() || item.isDesignHidden() || isHide(item) || isHide) {
				// 隐藏容器下的子容器同样视为隐藏，其字段不收集
				if (item instanceof Container) {
					getSubItems(((Container)item).getItems(), fieldConfigMap, null, true, seq);
				}
				continue;
			}
			// 子表、分录
			if (item instanceof CardEntry || item instanceof EntryGrid) {
				// Fields inside grids and card entries never appear in any group.
				continue;
			}
			// 容器
			if (item instanceof Container) {
				List<FieldConfigRow> currentItemRows = fieldConfigMap.get(itemKey);
				int childSeq = seq;
				// A container key already in the map keeps its existing list. A new container
				// starts its numbering at 1.
				if (currentItemRows == null) {

					currentItemRows = new ArrayList<>();
					fieldConfigMap.put(itemKey, currentItemRows);
					// 新容器，序号从 1 开始
					childSeq = 1;
				}
				// 收集容器下的字段
				getSubItems(((Container)item).getItems(), fieldConfigMap, currentItemRows, false, childSeq);
				// 容器下无字段，则移除容器及其排序、隐藏记录
				if (currentItemRows.isEmpty()) {
					fieldConfigMap.remove(itemKey);
				}
				continue;
			}
			// Rows are added only when a list is supplied, and inside hidden subtrees the list is
			// null. isHide is always false at this point, because hidden items continue earlier in
			// the loop.
			if (item instanceof FieldEdit && fieldConfigRows != null) {
				FieldConfigRow row = new FieldConfigRow();
				row.setFieldKey(itemKey);
				row.setHide(isHide);
				row.setFieldName(((FieldEdit)item).getDisplayName());
				row.setSeq(seq++);
				fieldConfigRows.add(row);
			}
		}
	}

	/**
	 * A control is hidden when bit 8 of its visibility value is clear. It is also hidden when the
	 * bit for the current status is clear: statuses 0, 1, 2, 4 and 5 check bits 1, 2, 4, 16 and
	 * 32, while other statuses check only bit 8. Bill forms use the bill status; other forms use
	 * the form status. A null value counts as 63, which sets all these bits. Example: value 9
	 * under status 1 lacks bit 2, so it is hidden.
	 */
	private boolean isHide(final Control item) {
		Integer visibleValue = item.getVisibleIntegerVal();
		if (visibleValue == null) {
			visibleValue = 63;
		}
		boolean compare;
		if ((visibleValue & 8) != 8) {
			return true;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		int value;
		if (formShowParameter instanceof BillShowParameter) {
			value = ((BillShowParameter)formShowParameter).getBillStatus().getValue();
		} else {
			value = formShowParameter.getStatus().getValue();
		}
		// 按当前状态检查对应的可见位
		compare =  (value != 0 || (visibleValue & 1) == 1)
				&& (value != 1 || (visibleValue & 2) == 2)
				&& (value != 2 || (visibleValue & 4) == 4)
				&& (value != 4 || (visibleValue & 16) == 16)
				&& (value != 5 || (visibleValue & 32) == 32);
		return !compare;
	}




	/**
	 * Matches the group key against each Items entry's Key and returns that entry's Name. If there
	 * is no list or no match, the key itself is the label.
	 */
	private String getContainerNameByKey(String key, List<Map<String, Object>> formContext) {
		String name = key;
		if (formContext == null || formContext.isEmpty()) {
			return name;
		}
		for (Map<String, Object> map : formContext) {
			if (key!=null && key.equals(map.get("Key"))){
				name = map.get("Name").toString();
				break;
			}
		}
		return name;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		IFormView view = e.getView();
		// Without a view there is nothing to render into, so the event is ignored.
		if (view == null) {
			return;
		}
		String actionId = e.getActionId();
		// Only a close carrying this action id and non-null return data is applied. Closing
		// without data changes nothing here.
		if ("fieldConfig".equals(actionId) && e.getReturnData() != null) {
			Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
			// The map stored under fieldConfig holds row lists per group. It is passed unchanged
			// to the renderer along with the event's view.
			Map<String, List<Map<String, Object>>> fieldConfig= (Map<String, List<Map<String, Object>>>)returnData.get("fieldConfig");
			FieldConfigRenderUtils.renderGridConfig(view,fieldConfig);
		}
	}

}
