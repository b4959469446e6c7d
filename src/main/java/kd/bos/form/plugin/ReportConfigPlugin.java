/*
 * Runs a report's column-settings dialog. On creation it caches a show-mode system parameter in
 * the page cache and decodes the report's column tree from a Base64 custom parameter. It then
 * fills an entry grid with one row per leaf column, skipping fields that the product setting
 * service lists for the entity. The "hide" checkbox means hidden in normal mode but shown in show
 * mode, so every read and write of it goes through an inequality with isShowMode(). Bulk buttons
 * and checkbox edits refresh which bulk button is visible, and OK sends a Base64 map of field key
 * to hidden flag back to the parent only when the model changed.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;

public class ReportConfigPlugin extends AbstractFormPlugin {

	private static final String KEY_HIDE = "hide";
	private static final String KEY_FIELDKEY = "fieldkey";
	private static final String KEY_FIELDNAME = "fieldname";
	private static final String KEY_ENTRYENTITY = "entryentity";
	private static final String KEY_BUTTON_ALL_SHOW = "btnallshow";
	private static final String KEY_BUTTON_ALL_HIDE = "btnallhide";
	private static final String KEY_BUTTON_CANCEL = "btncancel";
	private static final String KEY_BUTTON_OK = "btnok";

	private static final String KEY_ADVCON_TOOLBARAP = "advcontoolbarap";
	private static final String ENTITYID = "entityId";
	/**
	 * System custom parameter whose value, parsed as a boolean, turns on show mode.
	 */
	private static final String PARAM_KEY_SHOW_MODE = "list_column_header_show_mode";
	/**
	 * Page cache key that holds the parsed show-mode flag as "true" or "false", so later events do
	 * not query the parameter service again.
	 */
	private static final String PAGE_CACHE_SHOW_MODE = "gridColShowMode";

	@Override
	public void afterCreateNewData(EventObject e) {

		// This must run first, because convertToModel and the header relabel below read the
		// show-mode flag that it caches.
		this.loadShowModeParam();
		FormShowParameter parameter = getView().getFormShowParameter();
		String reportColumns = (String) parameter.getCustomParam("reportcolumns");
		List<AbstractReportColumn> reportColumnList = (List<AbstractReportColumn>) SerializationUtils.deSerializeFromBase64(reportColumns);
		this.convertToModel(reportColumnList);

		// In show mode a checked box marks a visible column, so the column header is replaced with
		// a localized resource text.
		if (isShowMode()) {
			EntryGrid hideGrid = (EntryGrid) getControl(KEY_ENTRYENTITY);
			hideGrid.setColumnProperty(KEY_HIDE, "header", ResManager.getKDString("GridConfigPlugin_5", "bos-form-business", new Object[0]));
		}

	}

	/**
	 * Flattens the column tree into leaf columns and writes one grid row per leaf. A null list
	 * leaves the grid as it is. Existing rows are deleted first so that a reload does not append
	 * duplicates.
	 */
	private void convertToModel(List<AbstractReportColumn> columns) {
		if (null == columns) {
			return;
		}

		if (getModel().getEntryRowCount(KEY_ENTRYENTITY) > 0) {
			getModel().deleteEntryData(KEY_ENTRYENTITY);
		}

		List<AbstractReportColumn> allColumns = new ArrayList<>();

		// 列设置过滤脱敏字段
		String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITYID);
		List<String> blackFields = new ArrayList<>();
		// Without an entity id no field is filtered out.
		if (StringUtils.isNotBlank(entityId)) {
			ProductSettingService pService = (ProductSettingService) ServiceFactory
					.getService(ProductSettingService.class);
			blackFields.addAll(pService.getFormDisVisitField(entityId));
		}

		for (int i = 0; i < columns.size(); i++) {
			addColumn(columns.get(i), allColumns, blackFields);
		}

		if (!allColumns.isEmpty()) {
			getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, allColumns.size());

			for (int i = 0; i < allColumns.size(); i++) {
				if (allColumns.get(i) instanceof ReportColumn) {
					ReportColumn bean = (ReportColumn) allColumns.get(i);
					getModel().setValue(KEY_FIELDNAME, bean.getCaption(), i);
					getModel().setValue(KEY_FIELDKEY, bean.getFieldKey(), i);
					// The checkbox is the column's hidden flag compared against the mode. For a
					// hidden column, normal mode gives false != true = true (checked), and show
					// mode gives true != true = false (unchecked, meaning not shown).
					getModel().setValue(KEY_HIDE, isShowMode() != bean.isHide(), i);
				}
			}
		}
	}

	/**
	 * Depth-first walk that appends leaves in tree order unless their non-blank key is in
	 * blackFields. Groups recurse into their children and add no row themselves, and any other
	 * column subtype is dropped.
	 */
	private void addColumn(AbstractReportColumn column, List<AbstractReportColumn> columns, List<String> blackFields) {

		if (column instanceof ReportColumn) {
			String fieldKey = ((ReportColumn) column).getFieldKey();
			//脱敏字段不显示在列设置界面
			if (StringUtils.isNotBlank(fieldKey) && blackFields.contains(fieldKey)) {
				return;
			}
			columns.add(column);
		} else if (column instanceof ReportColumnGroup) {
			ReportColumnGroup group = (ReportColumnGroup) column;
			List<AbstractReportColumn> children = group.getChildren();
			for (AbstractReportColumn child : children) {
				addColumn(child, columns, blackFields);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Only OK and Cancel are plain buttons. The bulk show and hide buttons arrive through the
		// toolbar's item click.
		this.addClickListeners(KEY_BUTTON_CANCEL, KEY_BUTTON_OK);
		this.addItemClickListeners(KEY_ADVCON_TOOLBARAP);
	}

	@Override
	public void afterBindData(EventObject e) {
		showItemBar();
	}

	/**
	 * Shows exactly one of the two bulk buttons. In normal mode a checked row (something hidden)
	 * shows "all show". In show mode a checked row (something shown) gives true != true = false,
	 * so "all hide" is shown. When columns are not adjustable, both buttons and the hide column
	 * are also disabled.
	 */
	private void showItemBar() {

		boolean hasHideChecked = isExistValueInCol(KEY_HIDE, true);

		// 显示模式下勾选值与隐藏状态相反
		boolean showAllShowBtn = isShowMode() != hasHideChecked;

		if (showAllShowBtn) {
			getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_SHOW);
			getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_HIDE);
		} else {
			getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_SHOW);
			getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_HIDE);
		}

		if (!isReportColumnAdjustable()) {
			this.getView().setEnable(Boolean.FALSE, KEY_BUTTON_ALL_SHOW, KEY_BUTTON_ALL_HIDE);
			this.getView().setEnable(Boolean.FALSE, -1, KEY_HIDE);
		}
	}

	/**
	 * Scans the grid rows in order and returns true at the first value equal to the given one;
	 * Objects.equals handles null cells. An empty grid gives false.
	 */
	private boolean isExistValueInCol(String key, Object value) {

		int curRows = getModel().getEntryRowCount(KEY_ENTRYENTITY);
		for (int i = 0; i < curRows; i++) {
			if (Objects.equals(value, getModel().getValue(key, i))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes one value into every row. For the hide field that value is the mode compared against
	 * isOpen: "all hide" (isOpen true) writes true in normal mode and false in show mode. Any
	 * other field name receives false.
	 */
	private void toggleButton(String fieldName, boolean isOpen) {
		int rowCount = getModel().getEntryRowCount("entryEntity");
		boolean writeValue = StringUtils.equalsIgnoreCase(fieldName, KEY_HIDE) && isShowMode() != isOpen;
		for (int i = 0; i < rowCount; i++) {
			getModel().setValue(fieldName, writeValue, i);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Lowercasing with the English locale keeps the match with the lowercase constants
		// independent of the default locale.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case KEY_BUTTON_ALL_HIDE:
			toggleButton(KEY_HIDE, true);
			break;
		case KEY_BUTTON_ALL_SHOW:
			toggleButton(KEY_HIDE, false);
			break;
		default:
			break;
		}
		super.itemClick(evt);
		// The bar is refreshed after the item is handled so that it reflects the bulk change just
		// written.
		showItemBar();
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		switch (control.getKey()) {
		case KEY_BUTTON_OK:
			// An unchanged model returns nothing, so the parent keeps its current column state.
			if (getModel().getDataChanged()) {
				returnDataToParent();
			}
			getView().close();
			break;
		case KEY_BUTTON_CANCEL:
			getView().close();
			break;
		default:
			break;
		}
	}

	private void returnDataToParent() {
		Map<String, Boolean> columns = covertToColumnMap();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("action", "configurereport");
		result.put("controlKey", getView().getFormShowParameter().getCustomParam("controlKey"));
		result.put(ENTITYID, getView().getFormShowParameter().getCustomParam(ENTITYID));
		result.put("reportcolumnsmap", SerializationUtils.serializeToBase64(columns));
		getView().returnDataToParent(result);
	}

	/**
	 * Undoes the show-mode inversion for each row to get fieldkey → hidden. A duplicate field key
	 * keeps the last row's value. The boolean cast unboxes the hide cell, so that cell must not be
	 * null.
	 */
	private Map<String, Boolean> covertToColumnMap() {
		Map<String, Boolean> map = new HashMap<String, Boolean>(16);

		int size = getModel().getEntryRowCount(KEY_ENTRYENTITY);
		for (int i = 0; i < size; i++) {
			String fieldKey = (String) getModel().getValue(KEY_FIELDKEY, i);
			boolean hideChecked = (boolean) getModel().getValue(KEY_HIDE, i);

			boolean hide = isShowMode() != hideChecked;

			map.put(fieldKey, hide);
		}

		return map;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A checkbox edit can change whether any row is checked, so the bulk button choice is
		// recomputed.
		if ("hide".equals(e.getProperty().getName())) {
			this.showItemBar();
		}
	}

	/**
	 * Columns are adjustable unless the bos_columnConfig parameter's string form is exactly
	 * "false"; an absent parameter counts as adjustable.
	 */
	private boolean isReportColumnAdjustable() {
		Object columnConfig = getView().getFormShowParameter().getCustomParam("bos_columnConfig");
		return (columnConfig == null || !StringUtils.equals("false", columnConfig.toString()));
	}

	/**
	 * A missing value or anything other than "true" (ignoring case) yields normal mode.
	 */
	private void loadShowModeParam() {
		String val = this.loadSysCustomValue(PARAM_KEY_SHOW_MODE);

		boolean showMode = Boolean.parseBoolean(val);

		getPageCache().put(PAGE_CACHE_SHOW_MODE, String.valueOf(showMode));
	}

	private boolean isShowMode() {
		String val = getPageCache().get(PAGE_CACHE_SHOW_MODE);
		return Boolean.parseBoolean(val);
	}

	/**
	 * Queries the custom parameter service for one key. It returns "" when the service or the
	 * result map is null, and null when the map lacks the key; parseBoolean treats both as false.
	 */
	private String loadSysCustomValue(String key) {
		CustomParam customParam = new CustomParam();
		Set<String> set = new HashSet<>();
		set.add(key);
		customParam.setSearchKeySet(set);
		// 查询自定义参数
		IParameterReaderService service = (IParameterReaderService) ServiceSvcFactory
				.getService(IParameterReaderService.class);

		if (service == null) {
			return "";
		}

		Map<String, String> ret = service.loadCustomParameterFromCache(customParam);
		return (ret == null ? "" : ret.get(key));
	}
	
}
