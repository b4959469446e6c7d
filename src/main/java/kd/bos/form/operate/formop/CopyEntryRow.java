/*
 * Copies the selected rows of an entry grid. The default placement is used unless CopyEntryPos is
 * "next", in which case the copies go right after the selection. The isCopyWithDataDisabledCheck
 * option is put into the model's context before the copy and removed after it, so the model calls
 * in between can read it.
 */
package kd.bos.form.operate.formop;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.operate.EntryGridOperate;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * FormOperate - 复制分录数据
 * 
 */
@ScriptDeprecated
@SdkPublic
public class CopyEntryRow extends EntryGridOperate {
	private static final String IS_COPY_RELATE_ENTITY = "isCopyRelateEntity";
	private static final String COPY_ENTRY_POS = "CopyEntryPos";

	@Override
	public OperationResult invokeOperation() {

		String entryKey = this.getEntryKey();
		Map<String, Object> parameter = getParameter();
		Boolean isCopyRelateEntity = Boolean.FALSE;
		if (parameter.containsKey(IS_COPY_RELATE_ENTITY)) {
			// Without this key, relate-entity data is not copied.
			isCopyRelateEntity = (Boolean) parameter.get(IS_COPY_RELATE_ENTITY);
		}
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		int[] rowIndexes = proxy.getEntryState(entryKey).getSelectedRows();
		boolean disabledCheck = isDisabledCheck();
		this.getView().getModel().putContextVariable("isCopyWithDataDisabledCheck", disabledCheck);
		if (parameter.containsKey(COPY_ENTRY_POS) && "next".equals(parameter.get(COPY_ENTRY_POS))) {
			this.getView().getModel().copyEntryRow(entryKey, rowIndexes, isCopyRelateEntity.booleanValue(), true);
			if (rowIndexes != null && rowIndexes.length > 0) {
				List<AbstractGrid> entryGrids = getRelatedGrid();
				for (AbstractGrid grid : entryGrids) {
					// After a "next" copy, the original row indexes are reselected in every
					// related grid, with the first of them as the focused row.
					grid.selectRows(rowIndexes, rowIndexes[0]);
				}
			}
		} else {
			this.getView().getModel().copyEntryRow(entryKey, rowIndexes, isCopyRelateEntity.booleanValue());
		}
		this.getView().getModel().removeContextVariable("isCopyWithDataDisabledCheck");
		return null;
	}

	@Override
	protected boolean isNeedSelectRows() {
		return true;
	}

	private boolean isDisabledCheck() {
		Map<String, Object> params = this.getParameter();
		if (params != null) {
			// A missing option counts as false, and so does a null parameter map.
			if ((Boolean) params.getOrDefault("isCopyWithDataDisabledCheck", false)) {
				return true;
			}
		}
		return false;
	}
}
