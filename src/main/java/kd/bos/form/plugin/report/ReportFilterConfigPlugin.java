/*
 * Dialog for choosing a multi-field sort order for the parent report view. On new data it fills
 * the field combo from the report's columns, skipping unusable kinds and expanding flex fields
 * into their sub-items. It then copies any sort rules the report already has into the entry rows.
 * On OK the rows become a list of field sorts, and a repeated field is rejected. That list
 * replaces the sorts inside the report's existing filter config, which is held in the page cache,
 * and the result is cached back on the report view. The page cache also holds field captions, so
 * the duplicate-field message can name a field by its caption.
 */
package kd.bos.form.plugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportFieldSort;
import kd.bos.entity.report.ReportFilterConfig;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportPropUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilterConfigUtil;
import kd.bos.servicehelper.report.ReportServiceHelper;

/**
 * @Description 高级筛选注册插件
 */
public class ReportFilterConfigPlugin extends AbstractFormPlugin {
    private static final String SORTTYPE = "sorttype";
    private static final String FIELD = "field";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Resource project name under which the localized messages are loaded.
     */
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    @Override
    public void initialize() {
        super.initialize();
        // OK saves and then closes; cancel closes without saving.
        this.addClickListeners("btnok","btncancel");
        // 为了禁止setRowDataByNumber的数据加载
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
        // 为了禁止setRowDataByNumber在字段重复的情况下自动动新增行为
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * Returns the parent report's form id, or null when the dialog was not opened from a report
     * view.
     */
    private String getEntityId() {
        IReportView reportView = getReportView();
        if (reportView == null) {
            return null;
        }
        return reportView.getFormShowParameter().getFormId();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Opened outside a report view, the combo stays empty and no rows are prefilled.
        IReportView reportView = getReportView();
        if (reportView != null) {
            List<ReportColumn> columns = getReportColumns(reportView, getEntityId());
            List<ComboItem> comboItems = createComboItems(columns);
            ComboEdit comboEdit = (ComboEdit)this.getControl(FIELD);
            comboEdit.setComboItems(comboItems);

	        // 将原有的排序规则显示到弹出页中
	        ReportFilterConfig reportFilterConfig = ReportFilterConfigUtil.getReportFilterConfig(reportView);
	        if (reportFilterConfig != null) {
	            // 多字段排序
	            this.getView().getPageCache().put("reportFilterConfig", SerializationUtils.toJsonString(reportFilterConfig));
	            if (!CollectionUtils.isEmpty(reportFilterConfig.getFieldSorts())) {
	                // The sort at position i is written into row i; missing rows are added first so
	                // the entry holds at least as many rows as there are saved sort rules.
	                int missingRows = reportFilterConfig.getFieldSorts().size() - this.getModel().getEntryRowCount(ENTRYENTITY);
	                if (missingRows > 0) {
	                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, missingRows);
	                }
	                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
	                for (int i = 0; i < reportFilterConfig.getFieldSorts().size(); i++) {
	                    ReportFieldSort fieldSort = reportFilterConfig.getFieldSorts().get(i);
	                    ((DynamicObject)dynamicObjectCollection.get(i)).set("field",fieldSort.getFieldName());
	                    ((DynamicObject)dynamicObjectCollection.get(i)).set("sorttype",fieldSort.getSortType());
	                }
	            }
	        }
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Keys are lower-cased with the English locale before matching.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                saveFilterConfigSetting();
                this.getView().close();
                break;
            case "btncancel":
                this.getView().close();
                break;
        }
    }

    private void saveFilterConfigSetting() {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
        List<ReportFieldSort> multiSortFields = new ArrayList<ReportFieldSort>(dynamicObjectCollection.size());
        Set<String> fields = new HashSet<String>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject :dynamicObjectCollection) {
            // Rows with a blank field are skipped, so empty rows produce no sort entry.
            if (StringUtils.isNotBlank(dynamicObject.getString(FIELD))) {
                String field = dynamicObject.getString(FIELD);
                // add returns false when an earlier row already used this field; for rows [amount,
                // name, amount], the third row throws.
                if(fields.add(field)) {
                    String sortStr = dynamicObject.getString(SORTTYPE);
                    // A blank sort type falls back to ascending; otherwise the stored string must
                    // equal a SortType constant name, or valueOf throws IllegalArgumentException.
                    if (StringUtils.isNotBlank(sortStr)) {
                        multiSortFields.add(new ReportFieldSort(field, SortType.valueOf(sortStr)));
                    } else {
                        multiSortFields.add(new ReportFieldSort(field, SortType.ASC));
                    }
                } else {
                    String fieldName = field;
                    // The caption is looked up so the message shows the column caption; it falls
                    // back to the raw key when the cache or the map entry is missing.
                    String comboItemsStr = this.getPageCache().get("comboItemsMap");
                    if(StringUtils.isNotBlank(comboItemsStr)) {
                        Map<String, String> comboItemsMap = SerializationUtils.fromJsonString(comboItemsStr, Map.class);
                        fieldName = comboItemsMap.getOrDefault(field, field);
                    }
                    // Throwing stops before the config is cached, and because click closes only
                    // after the save returns, the dialog stays open.
                    throw new KDBizException(String.format(ResManager.loadKDString("%s字段排序重复，请删除重复字段。","MultiSortFieldsConfigPlugin_0", BOS_FORM_BUSINESS),fieldName));
                }
            }
        }
        ReportFilterConfig reportFilterConfig;
        String reportFilterConfigStr = this.getPageCache().get("reportFilterConfig");
        // If no config was cached when the dialog opened, a new one is created that carries only
        // the sorts.
        if(StringUtils.isNotBlank(reportFilterConfigStr)) {
            reportFilterConfig = SerializationUtils.fromJsonString(reportFilterConfigStr, ReportFilterConfig.class);
        } else {
            reportFilterConfig = new ReportFilterConfig();
        }
        // The whole sort list is replaced; it is empty when every row is blank.
        reportFilterConfig.setFieldSorts(multiSortFields);
        ReportFilterConfigUtil.cacheReportFilterConfig(getReportView(), reportFilterConfig);

    }

    private List<ReportColumn> getReportColumns(IReportView reportView, String formId) {
        List<ReportColumn> originColumns = ReportServiceHelper.fetchRptAllColumns(formId);
        if (CollectionUtils.isEmpty(originColumns)) {
            return Collections.emptyList();
        }
        MainEntityType dataEntityType = reportView.getModel().getDataEntityType();
        // This is called before the loop, which reads each column's field property.
        ReportPropUtil.createReportType(dataEntityType, originColumns);
        List<ReportColumn> columns = new ArrayList<>(originColumns.size());
        for (ReportColumn column : originColumns) {
            DynamicProperty prop = column.getFieldProperty();
            // Picture columns can't be sorted and are left out.
            if (column.isPicture()) {
                continue;
            } else if (prop == null // 直接忽略不处理
                    || prop instanceof MulBasedataProp
                    || (prop instanceof BasedataProp && isOrgEntryDisplayProp((BasedataProp)prop))
            ) {
                continue;
            } else if (prop instanceof FlexProp) { // 辅助资料类型递归
                FlexProp flexProp = (FlexProp)prop;
                if (StringUtils.isNotBlank(flexProp.getFlexTypeId())) {
                    List<FlexProperty> flexProperties = FlexEntityMetaUtils.getFlexProperties(flexProp.getFlexTypeId());
                    for (int i = 0; i < flexProperties.size(); i++) {
                        FlexProperty property = flexProperties.get(i);
                        ReportColumn col = new ReportColumn();
                        col.setFieldKey(column.getFieldKey() + "___" + property.getNumber());
                        col.setCaption(property.getName());
                        columns.add(col);
                    }
                }
            } else {
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * 根据报表列创建BOS Combo控件项
     *
     * @param columns 报表列新
     * @return ComboItems
     */
    private List<ComboItem> createComboItems(List<ReportColumn> columns) {
        // 生成comboItems
        List<ComboItem> comboItems = new ArrayList<ComboItem>(columns.size());
        // Maps field key to caption text, using an empty string when the caption is null; it is
        // cached only when at least one column exists.
        Map<String, String> comboItemsMap = new HashMap<String, String>(columns.size());
        for (ReportColumn column : columns) {
            ComboItem item = new ComboItem();
            item.setCaption(column.getCaption());
            // 此处id和value取值都为fieldKey
            item.setId(column.getFieldKey());
            item.setValue(column.getFieldKey());
            comboItems.add(item);
            // 将caption放入缓存
            comboItemsMap.put(column.getFieldKey(), column.getCaption() == null ? "" : column.getCaption().toString());
        }
        // 存入PageCache
        if (!CollectionUtils.isEmpty(comboItemsMap)) {
            this.getPageCache().put("comboItemsMap", SerializationUtils.toJsonString(comboItemsMap));
        }
        return comboItems;
    }

    private IReportView getReportView() {
        // The parent view is fetched without its plugins, and only a report view counts.
        IFormView parentView = this.getView().getParentViewNoPlugin();
        return  (parentView instanceof IReportView) ? (IReportView)parentView : null;
    }

    /**
     * 是否为 组织分录展示项
     * @param basedataProp 基础资料属性
     * @return 是否
     */
    private boolean isOrgEntryDisplayProp(BasedataProp basedataProp) {
        // True only when the base entity is bos_org or bos_adminorg and the display property is
        // fullname or longnumber, all compared ignoring case.
        if("bos_org".equalsIgnoreCase(basedataProp.getBaseEntityId()) || "bos_adminorg".equalsIgnoreCase(basedataProp.getBaseEntityId())) {
            if("fullname".equalsIgnoreCase(basedataProp.getDisplayProp()) || "longnumber".equalsIgnoreCase(basedataProp.getDisplayProp())) {
                return true;
            }
        }
        return false;
    }
}
