/*
 * Moves the selected rows of one entry grid to the bottom of that entry; the mirror of SetEntryTop.
 * invokeOperation reads the client's selection, widens it for tree grids, runs the checks in
 * isAllowSetEntryBottom and only then asks the model to reorder. Each refusal shows a three-second
 * tip and leaves the rows as they were.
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

/**
 * @description 置底
 */
public class SetEntryBottom {

	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private String entryKey;
	private IFormView view;

	public SetEntryBottom(String entryKey, IFormView view) {
		this.entryKey = entryKey;
		this.view = view;
	}

	/**
	 * Always returns null, so the outcome shows only as reordered rows or a tip.
	 */
	public OperationResult invokeOperation() {
		final IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		AbstractFormDataModel model = (AbstractFormDataModel) view.getService(IDataModel.class);
		int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
		Control entry = view.getControl(entryKey);
		// Tree grids recompute the client's selected indexes against the current entry rows.
		if (entry instanceof TreeEntryGrid) {
			DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
			rowIndexs = ((TreeEntryGrid) entry).resetSelectRowIndexs(entryEntity, rowIndexs);
		}
		if (entry instanceof TreeSubEntryGrid) {
			DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
			rowIndexs = ((TreeSubEntryGrid) entry).resetSelectRowIndexs(entryEntity, rowIndexs);
		}

		if (isAllowSetEntryBottom(model, rowIndexs)) {
			if (entry instanceof CardEntry) {
				proxy.invokeControlMethod(entryKey, "clearSelRows");
			}
			model.setEntryRowBottom(entryKey, rowIndexs);
		}
		return null;
	}

	private boolean isAllowSetEntryBottom(AbstractFormDataModel model, int[] rowIndexs) {
		if (rowIndexs.length <= 0) {
			view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SetEntryBottom_2", BOS_FORM_BUSINESS),
					3000);
			return false;
		}
		int[] allRowIndexs = rowIndexs;
		Control entry = view.getControl(entryKey);
		DynamicObjectCollection entryRows = model.getEntryEntity(entryKey);
		if (entry instanceof TreeEntryGrid || entry instanceof TreeSubEntryGrid) {
			// For tree grids the selected rows count together with their sub rows.
			allRowIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, rowIndexs);
		}

		// A selection is refused only when it ends at the last row and is one gap-free run.
		int maxRow = Arrays.stream(allRowIndexs).max().getAsInt();
		if ((maxRow >= entryRows.size() - 1) && isContinue(allRowIndexs)) {
			view.showTipNotification(ResManager.loadKDString("所选行已到达底行，无法置底。", "SetEntryBottom_1", BOS_FORM_BUSINESS),
					3000);
			return false;
		}

		if (model.isFilterAndSortModel(entryKey)) {
			view.showTipNotification(
					ResManager.loadKDString("请取消分录排序、过滤后再进行置底操作。", "SetEntryBottom_3", BOS_FORM_BUSINESS),
					3000);
			return false;
		}
		return true;
	}

	private boolean isContinue(int[] rowIndexs) {
		for (int i = 0; i < rowIndexs.length - 1; i++) {
			if (rowIndexs[i] + 1 != rowIndexs[i + 1]) {
				return false;
			}
		}
		return true;
	}
}
