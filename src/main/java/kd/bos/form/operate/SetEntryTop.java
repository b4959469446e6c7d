/*
 * Moves the selected rows of one entry grid to the top of that entry. invokeOperation reads the
 * client's selection, widens it for tree grids, runs the checks in isAllowSetEntryTop and only
 * then asks the model to reorder. isContinue backs the "already at top" test. Each refusal shows a
 * three-second tip and leaves the rows as they were.
 */
package kd.bos.form.operate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeSubEntryGrid;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 置顶
 */
@ScriptDeprecated
@SdkPublic
public class SetEntryTop {

	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private String entryKey;
	private IFormView view;

	public SetEntryTop(String entryKey, IFormView view) {
		this.entryKey = entryKey;
		this.view = view;
	}

	/**
	 * Always returns null, so the outcome shows only as reordered rows or a tip.
	 */
	public OperationResult invokeOperation() {
		// 获取视图代理
		final IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		// 获取模型
		AbstractFormDataModel model = (AbstractFormDataModel) view.getService(IDataModel.class);
		// 所选行
		int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
		Control entry = view.getControl(entryKey);
		// 树形单据体，重新计算所选行
		if (entry instanceof TreeEntryGrid) {
			// Tree grids recompute the client's selected indexes against the current entry rows
			// before any check runs.
			DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
			rowIndexs = ((TreeEntryGrid) entry).resetSelectRowIndexs(entryEntity, rowIndexs);
		}
		if (entry instanceof TreeSubEntryGrid) {
			DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
			rowIndexs = ((TreeSubEntryGrid) entry).resetSelectRowIndexs(entryEntity, rowIndexs);
		}

		if (isAllowSetEntryTop(model, rowIndexs)) {

			// For card entries the client-side selection is cleared through clearSelRows before
			// the rows move.
			if (entry instanceof CardEntry) {
				proxy.invokeControlMethod(entryKey, "clearSelRows");
			}

			model.setEntryRowTop(entryKey, rowIndexs);
		}

		return null;
	}

	private boolean isAllowSetEntryTop(AbstractFormDataModel model, int[] rowIndexs) {
		// An empty selection is refused before the array is used, because min() below would have
		// no value for an empty array.
		if (rowIndexs.length <= 0) {
			view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SetEntryTop_2", BOS_FORM_BUSINESS),
					3000);
			return false;
		}
		// 所有选中的行
		int[] allRowIndexs = rowIndexs;

		// 选择行最小值判断树形节点是否为顶行
		Control entry = view.getControl(entryKey);
		if (entry instanceof TreeEntryGrid || entry instanceof TreeSubEntryGrid) {
			// 树形单据体，取所选行及其子行进行是否顶行判断
			DynamicObjectCollection entryRows = model.getEntityEntity(entryKey);
			// For tree grids the checks cover the selected rows plus their sub rows, so a parent
			// at row 0 together with its children counts as one block.
			allRowIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, rowIndexs);
		}

		Integer minRow = Arrays.stream(allRowIndexs).min().getAsInt();
		// A selection is refused only when it starts at row 0 and is one gap-free run. For
		// example, [0,1,2] is refused, while [0,2] passes because row 2 can still move up.
		if ((minRow <= 0) && isContinue(allRowIndexs)) {
			view.showTipNotification(ResManager.loadKDString("所选行已到达顶行，无法置顶。", "SetEntryTop_1", BOS_FORM_BUSINESS),
					3000);
			return false;
		}

		// 是否分录排序或过滤模式
		boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			view.showTipNotification(
					ResManager.loadKDString("请取消分录排序、过滤后再进行置顶操作。", "SetEntryTop_3", BOS_FORM_BUSINESS),
					3000);
			return false;
		}
		return true;
	}

	/**
	 * Returns true when each index is exactly one above the one before it, so it depends on
	 * ascending order: [3,4,5] gives true and [5,4] gives false. Arrays of length 0 or 1 give
	 * true.
	 */
	private boolean isContinue(int[] rowIndexs) {
		for (int i = 0; i < rowIndexs.length - 1; i++) {
			if (rowIndexs[i] + 1 != rowIndexs[i + 1]) {
				return false;
			}
		}
		return true;
	}
}
