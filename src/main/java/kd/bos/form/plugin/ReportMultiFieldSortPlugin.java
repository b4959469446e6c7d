/*
 * Runs a multi-field sort dialog for a report. The sort-field combo is filled from a Base64 list
 * of column events, and an existing multi-sort string from the report's cached query parameters,
 * shaped like "field style,field style", is parsed into grid rows. On OK the rows are validated
 * and joined back into that string for the parent. This happens only when the row count differs
 * from the loaded count or the model changed. A validation failure keeps the dialog open. The
 * loaded row count is kept in the page cache so that it survives between requests.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.report.events.SortAndFilterEvent;

public class ReportMultiFieldSortPlugin extends AbstractFormPlugin{
	
	private static final String KEY_BUTTON_OK = "btnok";
	private static final String KEY_ENTRYENTITY = "entryentity";
	private static final String KEY_SORTFIELD = "sortfield";
	private static final String KEY_SORTSTYLE = "sortstyle";
	private static final String KEY_ORIGINTOTAL = "originTotal";
	/**
	 * The value is reloaded from the page cache in click, because the value set while loading does
	 * not persist across requests.
	 */
	private int originTotal = 0;
	
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(KEY_BUTTON_OK);
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if (KEY_BUTTON_OK.equals(control.getKey())) {
			int size = getModel().getEntryRowCount(KEY_ENTRYENTITY);
			if(getView().getPageCache().get(KEY_ORIGINTOTAL) != null) {
				originTotal = Integer.parseInt(getView().getPageCache().get(KEY_ORIGINTOTAL));
			}
			// The count check catches deleted rows that may not mark the data as changed, for
			// example 3 rows loaded and 2 left.
			if(originTotal != size || getModel().getDataChanged()) {
				if(!returnDataToParent()) {
					return;
				}
			} 
			getView().close();
		}
	}

	/**
	 * Decodes the Base64 text to bytes and deserializes them, casting to whatever type the caller
	 * assigns.
	 */
	private static <T> T deSerializeFromBase64(String base64String) {
		 return  (T) SerializationUtils.fromByte(Base64.getDecoder().decode(base64String));
	 }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = getView().getFormShowParameter();
		String reportColumns = (String) parameter.getCustomParam("reportcolumns");
		List<SortAndFilterEvent> columns = deSerializeFromBase64(reportColumns);
		ComboEdit comboEdit = (ComboEdit) this.getView().getControl(KEY_SORTFIELD);
		List<ComboItem> items = new ArrayList<>(10);
		ComboItem item = null;
		for(SortAndFilterEvent event : columns) {
			item = new ComboItem(event.getDisplayName(), event.getColumnName());
			items.add(item);
		}
		comboEdit.setComboItems(items);
		String pageId = (String) parameter.getCustomParam("pageId");
        // The cached query parameters for the report page are looked up by pageId. Only a
        // "multiSort" source with non-blank info pre-fills the grid.
        ReportQueryParam param = ReportCacheManager.getInstance().getCache().getReportQueryParam(pageId);
        //已存在多字段排序信息时，将值设置到模型
        if ("multiSort".equals(param.getSortSource()) && !StringUtils.isBlank(param.getSortInfo())) {
        	convertToModel(param.getSortInfo());
        }
	}
	
	/**
	 * Splits on commas and then on a space. For example, "amount desc,date asc" gives two rows:
	 * amount with style 2 and date with style 1. Each entry needs a space-separated style, because
	 * items[1] is read. The entry count is cached as the baseline for the OK check.
	 */
	private void convertToModel(String sortInfo) {
		if (getModel().getEntryRowCount("entryentity") > 0) {
			getModel().deleteEntryData("entryentity");
		}
		String[] infos = sortInfo.split(",");
		if(infos.length > 0) {
			originTotal = infos.length;
			getView().getPageCache().put(KEY_ORIGINTOTAL, String.valueOf(originTotal));
			getModel().batchCreateNewEntryRow("entryentity", infos.length);
			String info = null;
			String[] items = null;
			int sortValue = 0;
			for(int i = 0; i < infos.length; i++) {
				info = infos[i];
				items = info.split(" ");
				sortValue = getSortValue(items[1]);
				getModel().setValue(KEY_SORTFIELD, items[0], i);
				getModel().setValue(KEY_SORTSTYLE, sortValue, i);	
			}
		}
	}
	
	private boolean returnDataToParent() {
		String sortInfo = convertToSortInfo();
		if(sortInfo == null) {
			return false;
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("action", "reportmultifieldsort");
		result.put("controlKey", getView().getFormShowParameter().getCustomParam("controlKey"));
		result.put("entityId", getView().getFormShowParameter().getCustomParam("entityId"));
		result.put("sortInfo", sortInfo);
		getView().returnDataToParent(result);
		return true;
	}
	
	/**
	 * Maps "asc" to 1 and "desc" to 2; any other text gives 0.
	 */
	private int getSortValue(String sortStyle) {
		if ("asc".equals(sortStyle)) {
			return 1;
		} else if ("desc".equals(sortStyle)) {
			return 2;
		} else {
			return 0;
		}
	}
	
	/**
	 * Checks each row in order for a duplicate field, then a blank field, then a blank style. The
	 * first failure shows a notification and returns null, which aborts the return. Valid rows
	 * become "field style," and the final comma is stripped. An empty grid yields "".
	 */
	private String convertToSortInfo() {
		int size = getModel().getEntryRowCount(KEY_ENTRYENTITY);
		List<String> fieldList = new ArrayList<>(10);
		StringBuilder sortInfo = new StringBuilder();
		for(int i = 0; i < size; i++) {
			String sortField = (String) getModel().getValue(KEY_SORTFIELD, i);
			if(fieldList.contains(sortField)) {
				getView().showErrorNotification(
						ResManager.loadKDString("自定义排序字段不能重复，请检查。", "ReportMultiFieldSortPlugin_0", "bos-form-business", new Object[0]));
				return null;
			}
			String sortStyle = (String) getModel().getValue(KEY_SORTSTYLE, i);
			if(StringUtils.isBlank(sortField)) {
				getView().showErrorNotification(
						ResManager.getKDString("ReportMultiFieldSortPlugin_2", "bos-form-business", new Object[0]));
				return null;
			}
			if(StringUtils.isBlank(sortStyle)) {
				getView().showErrorNotification(
						ResManager.loadKDString("排序方式不能为空，请检查。", "ReportMultiFieldSortPlugin_1", "bos-form-business", new Object[0]));
				return null;
			}
			sortInfo.append(sortField).append(" ").append(sortStyle).append(",");
			fieldList.add(sortField);
		}
		if(!"".equals(sortInfo.toString())) {
			sortInfo = sortInfo.deleteCharAt(sortInfo.length() - 1);
		}
		return sortInfo.toString();
	}
	
}
