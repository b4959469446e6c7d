/*
 * Copies the values in the focused grid cell's row down to the following entry rows.
 * invokeOperation reads the grid state from the client proxy and stops on a missing selection, a
 * non-field cell or tiled view. It then asks getSelPropertys which properties behind the focused
 * editor may be batch filled. It reads their current values from the main model or, for flex
 * fields, from the flex control's own model, checks the user's option for filling nulls, and hands
 * everything to the model's batchFillEntry. entryKey, currentRow and model are reassigned on each
 * invocation, and getSelPropertys reads model, so it must only run after invokeOperation has set
 * it.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.flex.IFieldFlexEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

/**
 * 批量填充<br>
 * 实体操作
 */
public class BatchFillEntry extends EntryGridOperate {
	private static final Log LOG = LogFactory.getLog(BatchFillEntry.class);
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private String entryKey;
	private int currentRow;
	private IDataModel model;

	public BatchFillEntry() {
	}

	@Override
	protected OperationResult invokeOperation() {
		entryKey = getEntryKey();
		model = getView().getService(IDataModel.class);
		// 获取选中行
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		// A null state means the client has reported no selection for this entry grid, so the
		// operation stops with a tip and an empty result.
		AbstractGrid.GridState entryState = proxy.getEntryState(getEntryKey());
		if (entryState == null) {
			// 请先选择单元格。
			getView().showTipNotification(
					ResManager.loadKDString("请先选择单元格。", "BatchFillEntry_0", BOS_FORM_BUSINESS, new Object[0]));
			return new OperationResult();
		}
		Object row = entryState.get("row");
		// A missing row becomes -1 so the check below treats it the same as having no selected
		// cell.
		currentRow = row == null ? -1 : (int) row;
		// 获取选中单元格字段
		String focusField = entryState.getFocusField();
		Control control = getView().getControl(focusField);
		// Only FieldEdit cells can be filled; focus on any other control, or on none, gives the
		// same tip as a missing selection.
		if (currentRow < 0 || !(control instanceof FieldEdit)) {
			// 请先选择单元格。
			getView().showTipNotification(
					ResManager.loadKDString("请先选择单元格。", "BatchFillEntry_0", BOS_FORM_BUSINESS, new Object[0]));
			return new OperationResult();
		}
		EntryViewType entryViewType = entryState.getEntryViewType();
		if (EntryViewType.TiledView.equals(entryViewType)) {
			// 平铺视图模式下不支持批量填充
			getView().showTipNotification(
					ResManager.loadKDString("平铺视图不支持批量填充。", "BatchFillEntry_3", BOS_FORM_BUSINESS, new Object[0]));
			return new OperationResult();
		}
		List<IDataEntityProperty> selProps = null;
		Object[] values = null;
		FieldEdit fieldEdit = (FieldEdit) control;
		try {
			selProps = getSelPropertys(fieldEdit);
			// getSelPropertys has already shown its own tip when it returns an empty list, so this
			// stops silently.
			if (selProps.isEmpty()) {
				return new OperationResult();
			}
			model.getDataEntity(true);
			values = new Object[selProps.size()];
			// A flex field's key is parsed by dropping its first two characters and splitting on
			// double underscores; the first segment names the FlexEdit control whose flex model
			// holds the values. If any of the nested checks fails, values stays all null.
			if (fieldEdit instanceof IFieldFlexEdit && StringUtils.isNotEmpty(fieldEdit.getKey())) { // 弹性域
				String[] keys = fieldEdit.getKey().substring(2).split("__");
				IFormView formView = getView();
				Control be = formView.getControl(keys[0]);
				if (be instanceof FlexEdit) {
					FlexEdit flexEdit = (FlexEdit) be;
					if (flexEdit.getProperty() instanceof FlexProp) {
						IDataModel flexModel = flexEdit.getFlexModel();
						if (flexModel != null) {
							for (int i = 0; i < selProps.size(); i++) {
								values[i] = flexModel.getValue(selProps.get(i).getName(), currentRow);
							}
						}
					}
				}
			} else {
				for (int i = 0; i < selProps.size(); i++) {
					values[i] = model.getValue(selProps.get(i).getName(), currentRow);
				}
			}

		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.error(e);
			}
			// 请正确选择值填充。
			getView().showTipNotification(ResManager.loadKDString("请正确选择值填充。", "BatchFillEntry_1",
					BOS_FORM_BUSINESS, new Object[0]));
			return new OperationResult();
		}

		// 是否填充空值取自个人喜好，未设置时不填充空值
		String userId = RequestContext.get().getUserId();
		String formId = getEntityId();
		Object resultValue = ParameterHelper.getUserOption(Long.parseLong(userId), formId, null, "batchfillnull");
		// A missing user option counts as false, so empty source values are skipped unless the
		// user has switched the option on.
		boolean batchFillNull = resultValue != null && (boolean) resultValue;
		List<Integer> rowkeyList = new ArrayList<Integer>(1);
		rowkeyList.add(Integer.valueOf(currentRow));
		// 行id转换成行号
		List<Integer> filterCurrentRow = model.getFilterIndexByRowKeys(entryKey, rowkeyList);
		if (CollectionUtils.isEmpty(filterCurrentRow)) {
			return new OperationResult();
		}
		currentRow = filterCurrentRow.get(0).intValue();
		int realFillCount = getView().getModel().batchFillEntry(entryKey, currentRow, selProps, values, batchFillNull);
		// 分录总行数，不包括过滤行
		int rowCount = model.getFilterEntryRowCount(entryKey);
		boolean isSplitPage = model.getDataEntity().getDataEntityState().isSplitPage();
		// 批量填充后的结束行
		int endRowIndex = currentRow + 1 + realFillCount;
		// Only split-page mode reports rows left unfilled; the row numbers in the tip are
		// one-based.
		if (isSplitPage && rowCount - endRowIndex > 0) {
			// 分页状态下执行批量填充，如果填充行数+当前填充行已经超过页面最大行数，及超出提示
			String tip = String.format(
					ResManager.loadKDString("第【%1$s】-【%2$s】批量填充处理成功，剩余【%3$s】行因超出行数限制未填充。",
							"BatchFillEntry_4", BOS_FORM_BUSINESS, new Object[0]),
					currentRow + 1, endRowIndex, rowCount - endRowIndex);
			getView().showTipNotification(tip);
		}
		return new OperationResult();

	}

	/**
	 * Returns the batch-fillable properties behind the focused editor and sets caption for the
	 * refusal tip. Range editors yield two properties, start and end; other editors yield one. An
	 * empty list is returned when a flex property cannot be resolved or when nothing is fillable,
	 * and in both cases a tip has already been shown.
	 */
	private List<IDataEntityProperty> getSelPropertys(FieldEdit fieldEdit) {
		// 单元格名称
		String caption = fieldEdit.getFieldKey();
		List<IDataEntityProperty> list = new ArrayList<IDataEntityProperty>();
		boolean isMultiFillable_flex = false;
		if (fieldEdit instanceof DateRangeEdit || fieldEdit instanceof TimeRangeEdit) {
			String startDateFieldKey;
			String endDateFieldKey;
			if (fieldEdit instanceof DateRangeEdit) {
				startDateFieldKey = ((DateRangeEdit) fieldEdit).getStartDateFieldKey();
				endDateFieldKey = ((DateRangeEdit) fieldEdit).getEndDateFieldKey();
			} else {
				startDateFieldKey = ((TimeRangeEdit) fieldEdit).getStartDateFieldKey();
				endDateFieldKey = ((TimeRangeEdit) fieldEdit).getEndDateFieldKey();
			}
			list.add(model.getProperty(startDateFieldKey));
			list.add(model.getProperty(endDateFieldKey));
			// The caption comes from the start property's display name, so both halves of a range
			// share one name in the tip.
			if (((DynamicProperty) list.get(0)).getDisplayName() != null) {
				caption = ((DynamicProperty) list.get(0)).getDisplayName().toString();
			}
			// Keeps only the text before the first dot, so a caption "a.b" becomes "a".
			if (caption.indexOf(".") >= 0) {
				caption = caption.substring(0, caption.indexOf("."));
			}
		} else {
			IDataEntityProperty dataEntityProperty = null;
			if (fieldEdit instanceof IFieldFlexEdit && StringUtils.isNotEmpty(fieldEdit.getKey())) { // 弹性域
				String[] keys = fieldEdit.getKey().substring(2).split("__");
				IFormView formView = getView();
				Control be = formView.getControl(keys[0]);
				if (be instanceof FlexEdit) {
					FlexEdit flexEdit = (FlexEdit) be;
					IDataEntityProperty prop = flexEdit.getProperty();
					if (prop instanceof FlexProp) {
						// When the flex property itself allows batch fill, every collected
						// property is accepted below regardless of its own flag.
						isMultiFillable_flex = ((FlexProp) prop).isMultiFillable();
					}
					if (flexEdit.getFlexModel() != null && flexEdit.getFlexModel().getDataEntityType() != null) {
						dataEntityProperty = flexEdit.getFlexModel().getDataEntityType()
								.getProperty(fieldEdit.getFieldKey());
					}
				}
				if (dataEntityProperty == null) {
					// 请正确选择值填充。
					getView().showTipNotification(ResManager.loadKDString("请正确选择值填充。", "BatchFillEntry_1",
							BOS_FORM_BUSINESS, new Object[0]));
					return Collections.emptyList();
				}
			} else {
				dataEntityProperty = getView().getModel().getProperty(fieldEdit.getFieldKey());
			}
			list.add(dataEntityProperty);
			if (((DynamicProperty) list.get(0)).getDisplayName() != null) {
				caption = ((DynamicProperty) list.get(0)).getDisplayName().toString();
			}
		}
		List<IDataEntityProperty> selProps = new ArrayList<IDataEntityProperty>();
		List<String> captions = new ArrayList<String>();
		for (IDataEntityProperty property : list) {
			// A property is kept if its field handle allows batch fill, or if the flex property
			// allowed it.
			if (property instanceof IFieldHandle && ((IFieldHandle) property).isMultiFillable()) {
				// 如果可以批量填充
				selProps.add(property);
			} else if (isMultiFillable_flex) { // 弹性域
				selProps.add(property);
			} else {
				// 不可以
				if (property instanceof DynamicProperty && ((DynamicProperty) property).getDisplayName() != null) {
					captions.add(((DynamicProperty) property).getDisplayName().toString());
				} else {
					captions.add(property.getName());
				}
			}
		}

		// The tip uses caption, which falls back to the field key when no display name was found.
		if (selProps.isEmpty()) {
			// %s不允许批量填充。
			getView().showTipNotification(
					String.format(ResManager.loadKDString("%s不允许批量填充。", "BatchFillEntry_2", BOS_FORM_BUSINESS, new Object[0]), caption)
					);
		}
		return selProps;
	}

}
