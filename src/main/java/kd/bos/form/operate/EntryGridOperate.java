/*
 * A base form operation that works on one entry grid, named by the "entryId" operation parameter.
 * Before it runs, it stops with a tip when that parameter is blank or, for subclasses that require
 * a selection, when the client reports no selected row. After it runs, bill views get field
 * permissions applied again: sets of unreadable and unwritable field keys are read from the page
 * cache and sent to the client as hide and disable actions. Subclasses find the grid control for
 * the entry through getRelatedGrid and getActualGrid.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.BinderMap;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.bill.BillView;

/**
 * EntryGrid操作工具类
 *
 */
public class EntryGridOperate extends DefaultDynamicFormOperate {

	/**
	 * 获取操作的分录实体标识
	 * 
	 * @return
	 */
	protected String getEntryKey() {
		// The key may be null when the parameter is absent, and StringUtils.isBlank in
		// beforeInvokeOperation treats that the same as blank.
		return (String) getParameter().get("entryId");
	}

	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		// This check comes first so that isNotSelectedRows never asks the client for the state of
		// a blank entry key.
		if (StringUtils.isBlank(getEntryKey())) {
			getView().showTipNotification(
					String.format(ResManager.loadKDString("%s配置有误：未绑定单据体。", "EntryGridOperate_0",
							"bos-form-business", new Object[] {}), getOperateName().toString()));
			return false;
		}
		// isNeedSelectRows is evaluated first, so the client entry state is queried only by
		// subclasses that override it to return true.
		if (isNeedSelectRows() && this.isNotSelectedRows()) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "EntryGridOperate_1", "bos-form-business", new Object[] {}),
					3000);
			return false;
		}
		return super.beforeInvokeOperation(result);
	}

	@Override
	protected void afterInvokeOperation(OperationResult opResult) {
		// 隐藏不可见字段
		updateFieldsWithPermission();
		super.afterInvokeOperation(opResult);
	}

	/**
	 * 隐藏不可见字段
	 */

	private void updateFieldsWithPermission() {
		// 非卡片场景不处理
		if (!(this.getView() instanceof BillView)) {
			return;

		}
		// Both sets are kept in the page cache as JSON strings under keys suffixed with the page
		// id, so each page keeps its own restrictions.
		IPageCache cache = (IPageCache) this.getView().getService(IPageCache.class);
		String pageId = getPageId();
		String CAN_NOT_WRITE_FIELD = "canNotWriteField";
		String CAN_NOT_READ_FIELDS = "canNotReadFields";
		String FILED_PERMISSION = "FieldPermission";
		Set<String> lstCanNotReadFields = new HashSet<String>(10);
		Set<String> lstCanNotWriteFields = new HashSet<String>(10);
		
		// When a cache key is absent the empty set stays in place, and the matching loop below
		// does nothing.
		if (cache.get(CAN_NOT_READ_FIELDS + pageId) != null) {
			lstCanNotReadFields = SerializationUtils.fromJsonString(cache.get(CAN_NOT_READ_FIELDS + pageId), Set.class);
		}
		if (cache.get(CAN_NOT_WRITE_FIELD + pageId) != null) {
			lstCanNotWriteFields = SerializationUtils.fromJsonString(cache.get(CAN_NOT_WRITE_FIELD + pageId), Set.class);
		}
		// Each key is passed in its own setVisible call, so one client action is queued per
		// unreadable field.
		for (String canNotReadField : lstCanNotReadFields) {
			setVisible(FILED_PERMISSION, Boolean.FALSE, canNotReadField);
		}

		for (String canNotWriteField : lstCanNotWriteFields) {
			setEnable(FILED_PERMISSION, Boolean.FALSE, canNotWriteField);
		}
	}

	/**
	 * 设置整体字段的可见与否
	 * 
	 * @param policy
	 * @param value
	 * @param ctlKeys
	 */
	private void setVisible(String policy, Boolean value, String... ctlKeys) {
		// Fields whose property belongs to an entry are switched control by control. Every other
		// key, including one whose control is not a FieldEdit or is null, is collected and sent in
		// one batched client action that carries the policy.
		List<String> list = new ArrayList();
		for (String ctlKey : ctlKeys) {
			Control ctl = this.getView().getControl(ctlKey);
			if ((ctl instanceof FieldEdit)) {
				if ((((FieldEdit) ctl).getProperty()).getParent() instanceof EntryType) {
					setVisible4EntryField(value, ctlKey, ((FieldEdit) ctl));
				} else {
					list.add(ctlKey);
				}
				ctl.getView().getRootControl();

			} else {
				list.add(ctlKey);

			}
		}
		// The action is always queued, even when the list is empty. For example, a single
		// entry-field key yields a setVisible action with an empty keys array.
		Map<String, Object> visableMap = new HashMap<>();
		visableMap.put("policy", policy);
		visableMap.put("visible", value);
		visableMap.put("keys", list.toArray());
		((AbstractFormView) this.getView()).getClientProxy().addAction("setVisible", visableMap);
	}

	private void setVisible4EntryField(Boolean value, String ctlKey, FieldEdit ctl) {
		// The entry that owns the field's property supplies, through its name, the key of the
		// control that displays the entry.
		EntryType entryType = (EntryType) (ctl.getProperty()).getParent();
		Control control = this.getView().getControl(entryType.getName());
		if (control instanceof CardEntry) { // 卡片分录的字段可见性设置在父分录上
			((CardEntry) control).setChildVisible(value, -1, new String[] { ctlKey });
		} else {
			// For an ordinary entry grid, the field control itself is toggled, with an empty
			// string as its first argument.
			ctl.setVisible("", value);
		}
	}

	/**
	 * 设置字段组的启用与否
	 * 
	 * @param policy
	 * @param value
	 * @param ctlKeys
	 */
	private void setEnable(String policy, Boolean value, String... ctlKeys) {
		// Works like setVisible: entry fields are disabled directly with row index -1, and all
		// other keys go into one batched setEnable action.
		List<String> list = new ArrayList();
		for (String ctlKey : ctlKeys) {
			// 兼容处理，分录上的设置子分录字段时
			Control ctl = this.getView().getControl(ctlKey);
			if ((ctl instanceof FieldEdit)) {
				if ((((FieldEdit) ctl).getProperty()).getParent() instanceof EntryType) {
					((FieldEdit) ctl).setEnable("", value, -1);
				} else {
					list.add(ctlKey);
				}
				ctl.getView().getRootControl();

			} else {
				list.add(ctlKey);

			}
		}
		Map<String, Object> enableMap = new HashMap<>();
		enableMap.put("policy", policy);
		enableMap.put("enable", value);
		enableMap.put("keys", list.toArray());
		((AbstractFormView) this.getView()).getClientProxy().addAction("setEnable", enableMap);
	}

	/**
	 * 判断是否没有选中行
	 * @return 是否没有选中行
	 */
	protected boolean isNotSelectedRows() {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// The client reports the selected row indices for the operation's entry.
		int[] rowIndexs = proxy.getEntryState(this.getEntryKey()).getSelectedRows();
		// An empty array or a leading -1 both count as nothing selected: [-1] gives true, while
		// [0, 2] gives false.
		if (rowIndexs.length <= 0 || rowIndexs[0] == -1) {
			return true;
		}
		return false;
	}

	/**
	 * 子类需实现，默认不选择也可以执行
	 * @return
	 */
	protected boolean isNeedSelectRows() {
		return false;
	}

	/**
	 * 获取关联的AbstractGrid
	 * 
	 * @return
	 */
	protected List<AbstractGrid> getRelatedGrid() {
		// The form's binder map links a lower-cased entry key to the keys of controls bound to
		// that entry.
		BinderMap binderMap = FormMetadataCache.getBinderMap((String) this.getView().getFormShowParameter().getFormId());
		List<AbstractGrid> relatedGrid = new ArrayList<AbstractGrid>(3);
		List<String> sf = null;
		String entityKey = this.getEntryKey().toLowerCase();
		if (binderMap != null) {
			sf = (List) binderMap.getMap().get(entityKey);
		}
		sf = (sf == null) ? new ArrayList<String>(10) : new ArrayList<String>(sf);
		// The entry key itself is appended last, so the entry's own control is checked after the
		// bound controls.
		sf.add(this.getEntryKey().toLowerCase());
		for (String key : sf) {
			Control ctl = this.getView().getControl(key);
			if (ctl instanceof AbstractGrid) {
				// Only grids whose own entry key matches, ignoring case, are kept, so controls
				// bound to other entries drop out.
				if (StringUtils.equalsIgnoreCase(((AbstractGrid) ctl).getEntryKey(), this.getEntryKey()))
					relatedGrid.add((AbstractGrid) ctl);
			}
		}
		return relatedGrid;

	}

	/**
	 * 获取实际使用的GRID控件
	 * 
	 * @param entryKey
	 *            表体标识
	 * @return
	 */
	protected AbstractGrid getActualGrid(final String entryKey) {
		// When no control exists under the given key, the first related grid is used. The fallback
		// searches by the operation's own entry key, not by the argument. The result is null when
		// neither lookup finds a grid.
		AbstractGrid grid = ((AbstractGrid) this.getView().getControl(entryKey));
		if (grid == null) {
			List<AbstractGrid> relatedGrid = this.getRelatedGrid();
			if ((relatedGrid != null) && (relatedGrid.size() > 0)) {
				grid = relatedGrid.get(0);
			}
		}
		return grid;
	}

}
