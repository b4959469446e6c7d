/*
 * Backs a column-display settings dialog. The opening page passes in a list of column settings,
 * which are loaded into a tree-shaped entry grid where the user can hide columns, freeze them at
 * the front or back, reorder them, and split or merge flex columns. On confirm, the rebuilt
 * settings are sent back to the parent page. Rows are written by convertToModel and
 * insertIntoEntry and read back by covertToBeanList, which rebuilds the parent-child tree from
 * each row's id and pid. Per-field split state, the show-mode flag, reset flags and the original
 * row order live in the page cache and are shared across events. For report sources, the number of
 * split children that may show is read from the parent report page's cache and enforced on load,
 * toggle, edit and confirm.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.FlexGridConfigRow;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.constant.UserParaType;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.product.ProductSettingService;
import kd.bos.report.ReportList;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 字段展示设置插件
 */
public class GridConfigPlugin extends AbstractFormPlugin implements TabSelectListener,EntryGridBindDataListener {
  private static final String OPTIONTAB = "optiontab";
  /**
   * Page cache flag set by the grid reset button. It is a separate key from IS_RESET, which the
   * toolbar reset and the split/merge operations use, and confirm checks this one first.
   */
  private static final String TAG_ISRESET = "isreset";
  private static final String KEY_ADVCON_TOOLBARAP = "advcontoolbarap";
  private static final String KEY_BUTTON_ALL_ACTIVE = "btnallactive";
  private static final String KEY_BUTTON_ALL_FIXED = "btnallfiexd";
  private static final String KEY_BUTTON_ALL_SHOW ="btnallshow";
  private static final String KEY_BUTTON_ALL_HIDE ="btnallhide";
  private static final String KEY_BUTTON_RESET = "btnreset";
  private static final String KEY_ENTRYENTITY = "entryentity";
  private static final String KEY_BUTTON_CANCEL = "btncancel";
  private static final String KEY_BUTTON_CONFIRM = "btnconfirm";
  private static final String KEY_BUTTON_UP = "btnmoveup";
  private static final String KEY_BUTTON_DOWN = "btnmovedown";
  private static final String KEY_BARITEM_RESET = "reset";
  private static final String KEY_FIELDKEY = "fieldkey";
  private static final String KEY_FIELDNAME = "fieldname";
  private static final String KEY_COLWIDTH = "colwidth";
  private static final String KEY_TEXTALIGN = "textalign";
  private static final String KEY_HIDE = "hide";
  private static final String KEY_FREEZE = "freeze";
  private static final String KEY_FREEZER = "freezer";
  /**
   * Custom parameter keys supplied by the opening page: the current configuration, the preset used
   * for reset, and the flex split configuration, each a JSON array of rows.
   */
  private static final String GRIDCONFIG = "gridConfig";
  private static final String RESETGRIDCONFIG = "resetGridConfig";
  private static final String FLEXGRIDCONFIG = "flexGridConfig";
  /**
   * Page cache key for the field-key-to-seq map saved right after loading, which isChange compares
   * against.
   */
  private static final String ORIGINSEQS = "originSeqs";
  private static final String IS_RESET = "isReset";
  private static final String ACTION = "action";
  private static final String GRIDCONFIGKEY = "gridConfigKey";
  private static final String ENTRYENTITY = "entryEntity";
  private static final String BOS_FORM_BUSINESS = "bos-form-business";
  private static final String KEY_BUTTON_SET_TOP = "btnsettop";
  private static final String KEY_BUTTON_SET_BOTTOM = "btnsetbottom";
  private static final String LIST_OPTION_PAGE_ID = "listOptionPageId";

  private static final String FLEX_SET = "flexset";
  private static final String FLEX_SET_PREFIX = "flexset_";
  private static final String REP_FLEX_CHILDREN_LIST = "rep_flex_children_list";
  private static final String IS_SHOW_ZERO = "isShowZero";
  private static final String FLEX_SPLIT = "flexsplit";
  private static final String FLEX_MERGE = "flexmerge";
  /**
   * Values kept in the page cache under FLEX_SET_PREFIX plus a field key: "0" means the field is
   * merged and "1" means split. The value -1 is the flexSplit meaning no choice was made, which
   * falls back to the field's default split.
   */
  private static final String FLEX_MERGE_STAT = "0";
  private static final String FLEX_SPLIT_STAT = "1";
  private static final int FLEX_NOSET_STAT = -1;

  private static final String SOURCE_TYPE = "sourceType";

  private static final String PARAM_KEY_SHOW_MODE = "list_column_header_show_mode";
  /**
   * Cache key for the show-mode flag read from the system parameter. When it is true, the hide
   * column is stored inverted, so a checked box means the column is shown.
   */
  private static final String PAGE_CACHE_SHOW_MODE = "gridColShowMode";

  /**
   * Flex column settings parsed from the flexGridConfig custom parameter. isFlexSplit fills it
   * lazily and afterDoOperation replaces it; appendFlexConfig then reads it to restore split
   * children onto rebuilt rows. It stays null until one of those runs.
   */
  List<FlexGridConfigRow> flexGridConfigRows = null;

  @Override
  public void initialize() {
    EntryGrid entryGrid = this.getControl(ENTRYENTITY);
    entryGrid.addDataBindListener(this);
    // Adjusts the split and merge links in the flexset operation column for each row. Both links
    // hide when the row has no cached split state. Merge hides when the field is already merged
    // ("0"), and split hides when it is already split ("1"), so at most one link shows. When
    // report columns are not adjustable, every link is also locked.
    entryGrid.addPackageDataListener(pkEvent -> {
      if (pkEvent.getSource() instanceof OperationColumn && FLEX_SET.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
        boolean reportColumnAdjustable = isReportColumnAdjustable();
        // Reads the split state that isFlexSplit, insertIntoEntry or afterDoOperation cached for
        // this row's field key.
        String flexSet = (String) this.getPageCache().get(FLEX_SET_PREFIX + pkEvent.getRowData().getString(KEY_FIELDKEY));
        List<OperationColItem> operationColItems = (List) pkEvent.getFormatValue();
        for (OperationColItem operationColItem : operationColItems) {
          String operationKey = operationColItem.getOperationKey();
          if ((FLEX_SPLIT.equalsIgnoreCase(operationKey) || FLEX_MERGE.equalsIgnoreCase(operationColItem.getOperationKey())) && StringUtils.isBlank(flexSet)) {
            operationColItem.setVisible(false);
          } else if (FLEX_MERGE.equalsIgnoreCase(operationKey) && FLEX_MERGE_STAT.equals(flexSet)) {
            operationColItem.setVisible(false);
          } else if (FLEX_SPLIT.equalsIgnoreCase(operationKey) && FLEX_SPLIT_STAT.equals(flexSet)) {
            operationColItem.setVisible(false);
          }
          if (!reportColumnAdjustable) {
            operationColItem.setLocked(true);
          }
        }
      }
    });
  }

  @Override
  public void registerListener(EventObject e) {
    // Toolbar item clicks, including the bulk hide, show and freeze buttons handled in itemClick,
    // arrive through the advcontoolbarap listener. Tab selection opens the option page lazily in
    // tabSelected.
    addClickListeners(KEY_BUTTON_CANCEL, KEY_BUTTON_CONFIRM);
    addItemClickListeners(KEY_ADVCON_TOOLBARAP, KEY_BUTTON_SET_TOP, KEY_BUTTON_SET_BOTTOM);
    Tab tab = this.getControl("tabap");
    tab.addTabSelectListener(this);
  }

  public void entryGridBindData(EntryGridBindDataEvent e) {
    String flexGridConfigRowStr = (String) getView().getFormShowParameter().getCustomParam(FLEXGRIDCONFIG);
    // An empty JSON array counts the same as no flex configuration, so the split/merge column is
    // hidden in both cases.
    if (StringUtils.isBlank(flexGridConfigRowStr) || StringUtils.equals(flexGridConfigRowStr, "[]")) {
      this.getView().setVisible(false, FLEX_SET);
    }
    boolean reportColumnAdjustable = isReportColumnAdjustable();
    // When report columns are locked, the alignment, hide and freeze editors are disabled on top
    // of the buttons disabled in showItemBar.
    if (!reportColumnAdjustable) {
      this.getView().setEnable(Boolean.FALSE, FLEX_NOSET_STAT,  KEY_TEXTALIGN, KEY_HIDE, KEY_FREEZE);
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    // Handles the split and merge operations from the flexset column. It records the new state for
    // the current row's field, then rebuilds the whole grid so that field's children appear or
    // disappear.
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    if (FLEX_SPLIT.equals(operateKey) || FLEX_MERGE.equals(operateKey)) {
      TreeEntryGrid entryGrid = getControl(ENTRYENTITY);
      int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
      String fieldName = (String) this.getModel().getValue(KEY_FIELDKEY, entryCurrentRowIndex);
      if (FLEX_SPLIT.equals(operateKey)) {
        // The split state must be in the page cache before convertToModel runs, because
        // isFlexSplit reads it to decide whether children are inserted.
        getPageCache().put(FLEX_SET_PREFIX + fieldName, FLEX_SPLIT_STAT);
        String sourceType = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE_TYPE);
        // For reports, a tip follows when a saved split count now exceeds the count the parent
        // allows.
        if (StringUtils.isNotEmpty(sourceType) && StringUtils.equals(sourceType, "report")) {
          hideFlexWhenMaxSizeLessen();
        }
      } else {
        // On merge, the current children of every field that has any are cached as JSON, so
        // getReturnDataToParent can pass them back to the parent.
        getPageCache().put(FLEX_SET_PREFIX + fieldName, FLEX_MERGE_STAT);
        List<GridConfigurationRow> configurationRowList = getGridConfigRows();
        String str = getChildrenListStr(configurationRowList);
        getPageCache().put(REP_FLEX_CHILDREN_LIST, str);
      }
      // Clears the reset flag so isFlexSplit honours the cached split state instead of falling
      // back to defaults.
      getPageCache().put(IS_RESET, "false");
      // Current rows are read back into beans first. Merged rows carry no children in the grid, so
      // appendFlexConfig copies children from the flex configuration before the model is reloaded.
      List<GridConfigurationRow> currentFields = this.covertToBeanList();
      String flexGridConfigRowStr = (String) getView().getFormShowParameter().getCustomParam(FLEXGRIDCONFIG);
      if (StringUtils.isNotBlank(flexGridConfigRowStr)) {
        flexGridConfigRows = SerializationUtils.fromJsonStringToList(flexGridConfigRowStr, FlexGridConfigRow.class);
        if (flexGridConfigRows != null) {
          appendFlexConfig(currentFields);
        }
      }
      this.getModel().beginInit();
      this.convertToModel(currentFields);
      this.getModel().endInit();
      // Reopens the tree node of the row the operation ran on, since reloading replaces every row.
      entryGrid.expand(entryCurrentRowIndex);
    }
  }

  // 拆分后检查上次的最大拆分列数是否超过当前允许的最大拆分列数，超过则提示
  private void hideFlexWhenMaxSizeLessen() {
    // Works on the incoming configuration, not the current grid, and only shows tips. For each
    // flex field in the parent's flexFieldKeys, a tip appears when the last saved split count
    // exceeds the parent's current allowed count. It returns quietly when the parent has no report
    // list, there are no rows, or any of the four flex cache entries is absent.
    List<GridConfigurationRow> configRows = this.getGridConfigRows();
    IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
    ReportList reportList = (ReportList) parentView.getControl("reportlistap");
    if (reportList == null) {
      return;
    }
    if (CollectionUtils.isEmpty(configRows)) {
      return;
    }
    if (parentView.getPageCache().get("flexFieldKeys") == null ||
        parentView.getPageCache().get("flexFieldCanSplitMap") == null ||
        parentView.getPageCache().get("flexMaxSizeShowMap") == null ||
        parentView.getPageCache().get("isDefaultSplitMap") == null) {
      return;
    }
    Map<String, Integer> configLastFlexMaxSizeMap = configRows.stream().collect(
        Collectors.toMap(GridConfigurationRow::getFieldKey, GridConfigurationRow::getLastFlexMaxSize, (o, o2) -> o));
    if (CollectionUtils.isEmpty(configLastFlexMaxSizeMap)) {
      return;
    }
    List<String> flexFieldList = SerializationUtils.fromJsonStringToList((String) parentView.getPageCache().get("flexFieldKeys"), String.class);
    Map<String,String> flexMaxSizeShowMap = (Map<String,String>) SerializationUtils.fromJsonString((String) parentView.getPageCache().get("flexMaxSizeShowMap"), Map.class);
    // 字段标识到字段名称的映射，用于提示
    Map<String, LocaleString> configFieldKeyAndNameMap = configRows.stream().collect(Collectors.toMap(GridConfigurationRow::getFieldKey, GridConfigurationRow::getFieldName));
    for (String fieldKey : flexFieldList) {
      // Example: a last size of 5 against an allowed "3" parses to 3, and 5 > 3, so the tip names
      // the field and 3.
      if (configLastFlexMaxSizeMap.containsKey(fieldKey) && flexMaxSizeShowMap.containsKey(fieldKey)
          && configLastFlexMaxSizeMap.get(fieldKey) > Integer.parseInt(flexMaxSizeShowMap.get(fieldKey))) {
        showFlexExtendMaxTips(configFieldKeyAndNameMap.get(fieldKey).toString(),Integer.parseInt(flexMaxSizeShowMap.get(fieldKey)));
      }
    }
  }

  private String getChildrenListStr(List<GridConfigurationRow> configurationRowList) {
    // Produces a JSON array of one-entry maps, each mapping a field key to its child rows, for
    // every top-level row that has children. Rows without children are left out, so a flat list
    // gives "[]".
    List<Map<String, List<GridConfigurationRow>>> list = new ArrayList<>();
    for(GridConfigurationRow row : configurationRowList){
      if(row.getChildren().size()>0){
        Map<String, List<GridConfigurationRow>> map = new HashMap<>();
        map.put(row.getFieldKey(),row.getChildren());
        list.add(map);
      }
    }
    return SerializationUtils.toJsonString(list);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // Show mode must be cached first, because convertToModel and the hide header code below read
    // it through isShowMode.
    loadShowModeParam();
    String configRowsStr = (String) this.getView().getFormShowParameter().getCustomParam(RESETGRIDCONFIG);
    // Without a preset configuration, the reset toolbar item has nothing to restore, so it is
    // hidden.
    if (StringUtils.isBlank(configRowsStr)) {
      this.getView().setVisible(false, new String[]{KEY_BARITEM_RESET});
    }
    IInteService service = (IInteService) ServiceFactory.getService(IInteService.class);
    String direction = service.queryDirectionByLang(RequestContext.get().getLang().toString());
    // Text alignment is not offered for right-to-left languages.
    if (StringUtils.equals("rtl", direction)) {
      this.getView().setVisible(false, new String[]{KEY_TEXTALIGN});
    }
    // 隐藏列宽
    this.getView().setVisible(false, new String[]{KEY_COLWIDTH});
    String sourceType = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE_TYPE);
    // 显示列冻结
    if (StringUtils.isNotEmpty(sourceType) && StringUtils.equals(sourceType, "report")) {
      // For reports, the freeze column is relabeled and the back-freeze column hidden, leaving
      // only front freezing.
      EntryGrid entryGrid = this.getControl("entryentity");
      LocaleString caption = ResManager.getLocaleString("列冻结", "GridConfigPlugin_4", BOS_FORM_BUSINESS);
      entryGrid.setColumnProperty(KEY_FREEZE, "header", caption);
      this.getView().setVisible(Boolean.FALSE, new String[]{KEY_FREEZER});
    }
    updateReportColumnAdjustability();
    List<GridConfigurationRow> configRows = getGridConfigRows();
    convertToModel(configRows);
    // Must run after convertToModel, because it records field key to seq for the rows just
    // created; isChange later measures reordering against this.
    this.cacheOriginColumnSeqs();
    if (isShowMode()) {
      EntryGrid hideGrid = this.getControl("entryentity");
      hideGrid.setColumnProperty(KEY_HIDE, "header", ResManager.getKDString("GridConfigPlugin_5", BOS_FORM_BUSINESS));
    }
    // For reports, checks each flex field whose split children would show, either because it can
    // split and splits by default, or because the saved config has flexSplit 1. For a field saved
    // as split whose last saved split count is above the parent's current limit, it marks the
    // configuration changed, shows a tip and hides the extra children.
    if (StringUtils.isNotEmpty(sourceType) && StringUtils.equals(sourceType, "report")) {
      IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
      ReportList reportList = (ReportList) parentView.getControl("reportlistap");
      if (reportList == null) {
        return;
      }
      if (CollectionUtils.isEmpty(configRows)) {
        return;
      }
      if (parentView.getPageCache().get("flexFieldKeys") == null ||
          parentView.getPageCache().get("flexFieldCanSplitMap") == null ||
          parentView.getPageCache().get("flexMaxSizeShowMap") == null ||
          parentView.getPageCache().get("isDefaultSplitMap") == null) {
        return;
      }
      Map<String, Integer> configLastFlexMaxSizeMap = configRows.stream().collect(
          Collectors.toMap(GridConfigurationRow::getFieldKey, GridConfigurationRow::getLastFlexMaxSize, (o, o2) -> o));
      Map<String, Integer> configFlexSplitMap = configRows.stream().collect(
          Collectors.toMap(GridConfigurationRow::getFieldKey, GridConfigurationRow::getFlexSplit, (o, o2) -> o));
      List<String> flexFieldList = SerializationUtils.fromJsonStringToList((String) parentView.getPageCache().get("flexFieldKeys"), String.class);
      Map<String, Boolean> flexFieldCanSplitMap = (Map<String, Boolean>) SerializationUtils.fromJsonString((String) parentView.getPageCache().get("flexFieldCanSplitMap"), Map.class);
      Map<String,String> flexMaxSizeShowMap = (Map<String,String>) SerializationUtils.fromJsonString((String) parentView.getPageCache().get("flexMaxSizeShowMap"), Map.class);
      Map<String,Boolean> defaultSplitMap = (Map<String,Boolean>) SerializationUtils.fromJsonString((String) parentView.getPageCache().get("isDefaultSplitMap"), Map.class);
      // 字段标识到字段名称的映射，用于提示
      Map<String, LocaleString> configFieldKeyAndNameMap = configRows.stream().collect(Collectors.toMap(GridConfigurationRow::getFieldKey, GridConfigurationRow::getFieldName));
      for (String fieldKey : flexFieldList) {
        // A field missing from the can-split map counts as not splittable and is skipped.
        boolean flexFieldCanSplitIsTrue = flexFieldCanSplitMap.getOrDefault(fieldKey, Boolean.FALSE);
        boolean defaultSplitIsTrue = (flexFieldCanSplitIsTrue && defaultSplitMap.get(fieldKey));
        boolean realSplitByConfigIsTrue = (flexFieldCanSplitIsTrue && (configFlexSplitMap.containsKey(fieldKey) && configFlexSplitMap.get(fieldKey) == 1));
        if(!(defaultSplitIsTrue || realSplitByConfigIsTrue)) {
          continue;
        }
        // Example: saved last size 4, allowed "2" and saved flexSplit 1. The flag makes isChange
        // report a change even if nothing else moved, and hideFlex keeps only the first two
        // visible children.
        if(configLastFlexMaxSizeMap.containsKey(fieldKey) && flexMaxSizeShowMap.containsKey(fieldKey)
            && configLastFlexMaxSizeMap.get(fieldKey) > Integer.parseInt(flexMaxSizeShowMap.get(fieldKey)) && configFlexSplitMap.containsKey(fieldKey) && configFlexSplitMap.get(fieldKey) == 1) {
          this.getView().getPageCache().put("bos_lastFlexMaxSizeChange", "true");
          showFlexExtendMaxTips(configFieldKeyAndNameMap.get(fieldKey).toString(),Integer.parseInt(flexMaxSizeShowMap.get(fieldKey)));
          hideFlex(Integer.parseInt(flexMaxSizeShowMap.get(fieldKey)),fieldKey,flexFieldCanSplitMap);
        }
      }
    }
  }

  /**
   * Finds the first grid row whose field key matches and hides its visible children beyond
   * maxSize. It does nothing when the field is absent from the can-split map.
   */
  private void hideFlex(int maxSize,String fieldKey,Map<String,Boolean> flexFieldCanSplitMap) {
    DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
    List<Long> flexFieldPkIdList = new ArrayList<>();
    boolean flexFieldCanSplitMapContainKey = !flexFieldCanSplitMap.containsKey(fieldKey);
    if(flexFieldCanSplitMapContainKey) {
      return;
    }
    for (DynamicObject obj : collection) {
      if (fieldKey.equals(obj.getString("fieldkey"))) {
        flexFieldPkIdList.add(Long.valueOf(obj.getPkValue().toString()));
        break;
      }
    }
    for (Long parentId : flexFieldPkIdList) {
      //fieldkey+___ pid等于parentId 同时从上到下 count需要等于最大拆分列 如果拆分列已经隐藏不处理 列id都小于maxsize 其他的都需要隐藏
      hideFlexByParentId(collection, parentId, maxSize);
    }
  }

  private void hideFlexByParentId(DynamicObjectCollection dynamicObjectCollection, long pid,int maxSize) {
    // Walks rows in grid order, counting visible direct children of pid. Every child reached once
    // the count passes maxSize is hidden, written in the stored form for the current show mode.
    // Example: maxSize 2 with visible children A, B, C, D reaches counts 3 at C and 4 at D, so C
    // and D are hidden. A pid of zero or less is ignored, since top-level rows have pid 0.
    int count=0;
    if (pid > 0) {
      for (DynamicObject dynamicObject : dynamicObjectCollection) {
        long parentId = dynamicObject.getLong("pid");
        boolean isHide = isShowMode() != dynamicObject.getBoolean(KEY_HIDE);
        if (pid == parentId && !isHide) {
          count++;
        }
        if (pid == parentId && count > maxSize) {
          dynamicObject.set(KEY_HIDE, !isShowMode());
        }
      }
    }
  }

  protected List<GridConfigurationRow> getGridConfigRows() {
    // Parses the gridConfig custom parameter. When an entity number is given, it drops fields that
    // must be hidden in the single-org context or appear in the product's blocked-field list, and
    // puts frozen rows first. It returns null when the parameter is blank, and the unfiltered list
    // when no entity number is passed.
    String configRowsStr = (String) this.getView().getFormShowParameter().getCustomParam(GRIDCONFIG);
    List<GridConfigurationRow> configRows = null;
    if (StringUtils.isNotBlank(configRowsStr)) {
      configRows = SerializationUtils.fromJsonStringToList(configRowsStr, GridConfigurationRow.class);
      // 过滤动态表单权限设置
      String entityNum = getEntityNum();
      if (configRows != null && StringUtils.isNotBlank(entityNum)) {
        // 过滤组织上下文中需隐藏的字段
        MainEntityType type = EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(entityNum).getEntityTypeId());
        ProductSettingService productService = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        List<String> blackFields = productService.getFormDisVisitField(entityNum);
        List<GridConfigurationRow> visiableConfigRows = new ArrayList<GridConfigurationRow>(16);
        boolean hasFreezeColumn = false;
        for (GridConfigurationRow row : configRows) {
          FilterField field = FilterField.create(type, row.getFieldKey());
          // The field is null for keys the entity type cannot resolve; such rows can only be
          // dropped by the blocked-field list.
          if (field != null && SingleOrgContextHelper.isNeedHideOrg(field) || (blackFields != null && blackFields.contains(row.getFieldKey()))) {
            continue;
          }
          if (row.isFreeze()) {
            hasFreezeColumn = true;
          }
          visiableConfigRows.add(row);
        }
        // 如果有数据冻结，进行排序
        if (hasFreezeColumn) {
          columnsByFreezeSort(visiableConfigRows);
        }
        return visiableConfigRows;
      }
    }
    return configRows;
  }

  private void columnsByFreezeSort(List<GridConfigurationRow> visiableConfigRows) {
    // Moves unfrozen rows to the end while keeping the relative order within both groups. Example:
    // A (unfrozen), B (frozen), C (unfrozen) becomes B, A, C.
    List<GridConfigurationRow> visiableConfigRowsTemp = new ArrayList<GridConfigurationRow>(10);
    Iterator<GridConfigurationRow> iterator = visiableConfigRows.iterator();
    while (iterator.hasNext()) {
      GridConfigurationRow row = iterator.next();
      if (!row.isFreeze()) {
        iterator.remove();
        visiableConfigRowsTemp.add(row);
      }
    }
    visiableConfigRows.addAll(visiableConfigRowsTemp);
  }

  public void afterBindData(EventObject e) {
    // Refreshes the toggle buttons once the grid holds its data.
    this.showItemBar();
  }

  private String getEntityNum() {
    Object num = this.getView().getFormShowParameter().getCustomParam("entityNum");
    return num == null ? null : num.toString();
  }

  private void showItemBar() {
    // Shows exactly one button of each pair. Unfreeze-all shows when any row is frozen, otherwise
    // freeze-all. Show-all or hide-all depends on whether any hide box is checked, read against
    // show mode.
    if (isExistValueInCol(KEY_FREEZE, Boolean.TRUE)) {
      this.getView().setVisible(Boolean.TRUE, new String[]{KEY_BUTTON_ALL_ACTIVE});
      this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BUTTON_ALL_FIXED});
    } else {
      this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BUTTON_ALL_ACTIVE});
      this.getView().setVisible(Boolean.TRUE, new String[]{KEY_BUTTON_ALL_FIXED});
    }

    boolean hasHideChecked = isExistValueInCol(KEY_HIDE, Boolean.TRUE);
    // Example: in normal mode a checked box means hidden, so any checked row brings up show-all.
    // In show mode a checked box means shown, so the same check brings up hide-all instead.
    boolean showAllShowBtn = isShowMode() != hasHideChecked;
    if (showAllShowBtn) {
      this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_SHOW);
      this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_HIDE);
    } else {
      this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_SHOW);
      this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_HIDE);
    }
    boolean reportColumnAdjustable = isReportColumnAdjustable();
    if (!reportColumnAdjustable) {
      // When report columns are locked, every bulk, move and pin button is disabled, whichever of
      // each pair is visible.
      this.getView().setEnable(Boolean.FALSE,KEY_BUTTON_ALL_ACTIVE, KEY_BUTTON_ALL_FIXED, KEY_BUTTON_SET_TOP, KEY_BUTTON_SET_BOTTOM, KEY_BUTTON_UP, KEY_BUTTON_DOWN,KEY_BUTTON_ALL_HIDE,KEY_BUTTON_ALL_SHOW);
    }
  }

  public void itemClick(ItemClickEvent evt) {
    String key = evt.getItemKey();
    // Item keys are lowercased before matching the lower-case constants.
    switch (key.toLowerCase(Locale.ENGLISH)) {
      case KEY_BUTTON_ALL_HIDE:
        toggleButton(KEY_HIDE, true, KEY_BUTTON_ALL_HIDE);
        break;
      case KEY_BUTTON_ALL_SHOW:
        toggleButton(KEY_HIDE, false, KEY_BUTTON_ALL_SHOW);
        break;
      case KEY_BUTTON_ALL_FIXED:
        // Model notifications are suppressed for the bulk freeze change so propertyChanged does
        // not cascade row by row; the view is refreshed once afterwards.
        this.getModel().beginInit();
        toggleButton(KEY_FREEZE, true, KEY_BUTTON_ALL_FIXED);
        this.getModel().endInit();
        this.updateViewAndRecoverSelectRows();
        break;
      case KEY_BUTTON_ALL_ACTIVE:
        this.getModel().beginInit();
        toggleButton(KEY_FREEZE, false, KEY_BUTTON_ALL_ACTIVE);
        this.getModel().endInit();
        this.updateViewAndRecoverSelectRows();
        break;
      case KEY_BUTTON_RESET:
        // Reloads the incoming configuration, discarding edits, and tags the session so confirm
        // returns a reset action instead of the rows.
        List<GridConfigurationRow> currentFields = this.getGridConfigRows();
        this.getModel().beginInit();
        convertToModel(currentFields);
        this.getModel().endInit();
        this.updateViewAndRecoverSelectRows();
        getPageCache().put(TAG_ISRESET, "true");
        this.getModel().setDataChanged(false);
        break;
      case KEY_BARITEM_RESET:
        // Must be set before resetGridControl, which loads the preset only while this flag is
        // true; confirm reads it again.
        getPageCache().put(IS_RESET,"true");
        // 重置
        resetGridControl();
        String sourceType = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE_TYPE);
        // 报表重置后不视为数据变更
        if(StringUtils.equals(sourceType, "report")) {
          this.getModel().setDataChanged(false);
        }
        break;
      case KEY_BUTTON_SET_BOTTOM:
        setButtom();
        break;
      case KEY_BUTTON_SET_TOP:
        setTop();
        break;
      // Move up and down need nothing here; freeze flags are repaired in afterMoveEntryUp and
      // afterMoveEntryDown.
      case KEY_BUTTON_UP:
      case KEY_BUTTON_DOWN:
      default:
        break;
    }
    // Button visibility is recomputed after every item, since any of them can change the hide or
    // freeze columns.
    super.itemClick(evt);
    showItemBar();
  }

  private void setTop() {
    // Moves the selected rows to the top through the platform operation; afterSetEntryTop then
    // repairs the freeze flags.
    SetEntryTop setEntryTop = new SetEntryTop("entryEntity", this.getView());
    setEntryTop.invokeOperation();
  }

  private void setButtom() {
    SetEntryBottom setEntryBottom = new SetEntryBottom("entryEntity", this.getView());
    setEntryBottom.invokeOperation();
  }

  public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    // Restores freeze ordering after rows move up. lastIndex becomes the last frozen row, so every
    // row above it is frozen too. firstIndex becomes the last row without back-freeze, so
    // back-freeze is cleared on every row above it. Example: freeze flags no, yes, no after a move
    // give lastIndex 1, so row 0 is frozen. Values change under beginInit, and only the touched
    // cells are redrawn.
    DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
    if (doc != null && !doc.isEmpty()) {
      int firstIndex = -1;
      int lastIndex = -1;
      for (int i = 0; i < doc.size(); ++i) {
        DynamicObject obj = (DynamicObject) doc.get(i);
        if (Boolean.TRUE.equals(obj.get(KEY_FREEZE))) {
          lastIndex = i;
        }
        // 设置前冻结列顺序
        if (Boolean.FALSE.equals(obj.get(KEY_FREEZER))) {
          firstIndex = i;
        }
      }
      // 如果没有固定项，与移动行为无关，不考虑
      if (firstIndex != -1 || lastIndex != -1) {
        this.getModel().beginInit();
        for (int i = 0; i <= lastIndex; ++i) {
          if (Boolean.FALSE.equals(this.getModel().getValue(KEY_FREEZE, i))) {
            this.getModel().setValue(KEY_FREEZE, true, i);
          }
        }
        // 设置前冻结项前面应该没有被冻结
        for (int i = 0; i < firstIndex; ++i) {
          if (Boolean.TRUE.equals(this.getModel().getValue(KEY_FREEZER, i))) {
            this.getModel().setValue(KEY_FREEZER, false, i);
          }
        }
        this.getModel().endInit();
        for (int i = 0; i <= lastIndex; ++i) {
          this.getView().updateView(KEY_FREEZE, i);
        }
        for (int i = 0; i < firstIndex; ++i) {
          this.getView().updateView(KEY_FREEZER, i);
        }
      }
    }
  }

  public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    // Mirrors afterMoveEntryUp, scanning from the end. firstIndex ends as the first unfrozen row
    // and lastIndex as the first back-frozen row. Rows after firstIndex lose freeze, and rows
    // after lastIndex gain back-freeze. Example: freeze flags yes, no, yes give firstIndex 1, so
    // row 2 is unfrozen.
    DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
    if (doc != null && !doc.isEmpty()) {
      int firstIndex = -1;
      int lastIndex = -1;
      int size = doc.size();
      for (int i = size - 1; i >= 0; --i) {
        DynamicObject obj = (DynamicObject) doc.get(i);
        if (Boolean.FALSE.equals(obj.get(KEY_FREEZE))) {
          firstIndex = i;
        }
        // 设置后冻结列顺序
        if (Boolean.TRUE.equals(obj.get(KEY_FREEZER))) {
          lastIndex = i;
        }
      }
      // 如果没有固定项，与移动行为无关，不考虑
      if (firstIndex != -1 || lastIndex != -1) {
        this.getModel().beginInit();
        if (firstIndex != -1) {
          for (int i = size - 1; i > firstIndex; --i) {
            if (Boolean.TRUE.equals(this.getModel().getValue(KEY_FREEZE, i))) {
              this.getModel().setValue(KEY_FREEZE, false, i);
            }
          }
        }
        // 设置后冻结项后面应该没有被冻结
        if (lastIndex != -1) {
          for (int i = size - 1; i > lastIndex; --i) {
            if (Boolean.FALSE.equals(this.getModel().getValue(KEY_FREEZER, i))) {
              this.getModel().setValue(KEY_FREEZER, true, i);
            }
          }
        }

        this.getModel().endInit();
        if (firstIndex != -1) {
          for (int i = size - 1; i >= firstIndex; --i) {
            this.getView().updateView(KEY_FREEZE, i);
          }
        }
        if (lastIndex != -1) {
          for (int i = size - 1; i > lastIndex; --i) {
            this.getView().updateView(KEY_FREEZER, i);
          }
        }
      }
    }
  }

  public void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
    // Setting a row to the bottom needs the same repair as moving rows down.
    afterMoveEntryDown(e);
  }

  public void afterSetEntryTop(AfterMoveEntryEventArgs e) {
    afterMoveEntryUp(e);
  }

  private boolean hasSeqChange(Map<String, Integer> lastSeqs) {
    // Compares the seq cached by cacheOriginColumnSeqs for each field key with lastSeqs. A key
    // whose seq differs, or that is missing from lastSeqs, counts as a change. Keys only present
    // in lastSeqs are not checked, and an empty cache means no change.
    boolean b = false;
    Map<String, Integer> originSeqs = new HashMap(16);
    if (this.getView().getPageCache().get(ORIGINSEQS) != null) {
      originSeqs = (Map) SerializationUtils.fromJsonString((String) this.getView().getPageCache().get(ORIGINSEQS), Map.class);
    }
    for (Map.Entry<String, Integer> entry : originSeqs.entrySet()) {
      if (!entry.getValue().equals(lastSeqs.get(entry.getKey()))) {
        b = true;
        break;
      }
    }
    return b;
  }

  private void updateViewAndRecoverSelectRows() {
    // Selected rows are read before the refresh and selected again afterwards, focusing the first
    // one, so a bulk change keeps the user's selection.
    EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
    int[] selectRows = grid.getSelectRows();
    this.getView().updateView();
    if (selectRows != null && selectRows.length > 0) {
      grid.selectRows(selectRows, selectRows[0]);
    }
  }

  private void updateViewAndRecoverSelectRows(String entryEntity) {
    // Same as the no-argument form, but refreshes only the given control.
    EntryGrid grid = (EntryGrid) this.getView().getControl(entryEntity);
    int[] selectRows = grid.getSelectRows();
    this.getView().updateView(entryEntity);
    if (selectRows != null && selectRows.length > 0) {
      grid.selectRows(selectRows, selectRows[0]);
    }
  }

  public void click(EventObject evt) {
    Control control = (Control) evt.getSource();
    switch (control.getKey()) {
      case KEY_BUTTON_CANCEL:
        this.getView().close();
        break;
      case KEY_BUTTON_CONFIRM:
        // When this parameter is true, confirm does nothing here and the dialog stays open.
        String isNewFilterStr = (String) this.getView().getFormShowParameter().getCustomParam("isXkShowCommFilter");
        boolean isNewFilter = Boolean.parseBoolean(isNewFilterStr);
        if(isNewFilter) {
          return;
        }
        if (!validateData()) {
          return;
        }
        Map<String, Object> result = new HashMap<>(6);
        boolean isChange;
        boolean isEntry = StringUtils.equals((String) this.getView().getFormShowParameter().getCustomParams().get(SOURCE_TYPE), "entry");
        // There are three outcomes. If the grid reset button was used, only a reset action and the
        // config key are returned. If the toolbar reset was used, it is handled per source type
        // below. Otherwise, the rows are returned only when isChange finds a change.
        if ("true".equals(getPageCache().get(TAG_ISRESET))) {
          result.put(ACTION, "reset");
          String gridConfigKey = (String) getView().getFormShowParameter().getCustomParam(GRIDCONFIGKEY);
          result.put(GRIDCONFIGKEY, gridConfigKey);
        } else if ("true".equals(getPageCache().get(IS_RESET))) {
          // For entries, the current rows are sent along with the preset. getReturnDataToParent
          // sets the action to setConfig, and it switches back to reset when the serialized rows
          // equal the preset with languages stripped.
          if(isEntry){
            result.put(ACTION, "reset");
            String configRowsStr = (String) this.getView().getFormShowParameter().getCustomParam(RESETGRIDCONFIG);
            result.put(RESETGRIDCONFIG, configRowsStr);
            getReturnDataToParent(result);
            getPageCache().put(IS_RESET, "false");
            if(result.get(GRIDCONFIG).equals(removeLangForResetGridconfig())){
              result.put(ACTION, "reset");
            }
          }else{
            // For reports, the user's saved setting under formId plus _reportlistap_gridConfig is
            // cleared, and the current rows are returned with an isChange flag.
            String formId = (String) this.getView().getFormShowParameter().getCustomParams().get("formId");
            String configKey = formId + "_reportlistap_" + GRIDCONFIG;
            UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), configKey);
            getPageCache().put(IS_RESET,"false");
            result.put("isChange",isChange());
            getReturnDataToParent(result);
          }
        } else {
          isChange = isChange();
          if (isChange) {
            getReturnDataToParent(result);
          }
        }
        // 保存选项页签的参数
        saveOptionWithResult(result);
        // Nothing reaches the parent while the result is still empty, for example when nothing
        // changed and the option tab was never opened.
        if(!CollectionUtils.isEmpty(result)) {
          getView().returnDataToParent(result);
        }
        this.getView().close();
        break;
    }
  }

  // 恢复预设字段展示
  private void resetGridControl() {
    // Loads the preset configuration only while the isReset flag is set; when the preset is blank,
    // the grid is left as is. For reports, initial field values from the initField parameter are
    // applied first, and the row order is cached again so later reordering is measured from the
    // preset.
    List<GridConfigurationRow> configRows = new ArrayList<>();
    if ("true".equals(getPageCache().get(IS_RESET))) {
      String configRowsStr = (String) this.getView().getFormShowParameter().getCustomParam(RESETGRIDCONFIG);
      if (StringUtils.isNotBlank(configRowsStr)) {
        configRows = SerializationUtils.fromJsonStringToList(configRowsStr, GridConfigurationRow.class);
      }
    }
    if (!configRows.isEmpty()) {
      String sourceType = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE_TYPE);
      if (StringUtils.equals(sourceType, "report")) {
        String initFieldListStr = (String) this.getView().getFormShowParameter().getCustomParam("initField");
        if (StringUtils.isNotEmpty(initFieldListStr)) {
          List<Map<String, String>> initFieldList = SerializationUtils.fromJsonStringToList(initFieldListStr, Map.class);
          GridConfigRenderUtils.setInitField(configRows, initFieldList);
        }
      }
      this.getModel().deleteEntryData(ENTRYENTITY);
      convertToModel(configRows);
      // 报表重置后重新缓存原始列顺序
      if(StringUtils.equals(sourceType, "report")) {
        cacheOriginColumnSeqs();
      }
      this.getView().updateView(ENTRYENTITY);
    }
  }

  public void propertyChanged(PropertyChangedArgs e) {
    // Keeps freezing contiguous from the front: checking freeze on a row checks every row above
    // it, and unchecking clears every row below. Back-freeze works the other way round. In both
    // cases the row's descendants take the new value too. Any other property change just refreshes
    // the toggle buttons.
    if (KEY_FREEZE.equals(e.getProperty().getName())) {
      ChangeData changeData = e.getChangeSet()[0];
      Boolean newValue = (Boolean) changeData.getNewValue();
      this.getModel().beginInit();
      // 勾选某个字段的固定时，则该字段前面的字段都要勾选
      int curIdx = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
      if (newValue) {
        // Example: checking freeze on row 3 also sets rows 2, 1 and 0.
        for (int i = curIdx - 1; i >= 0; i--) {
          this.getModel().setValue(KEY_FREEZE, newValue, i);
        }
      } else {
        for (int i = curIdx + 1; i < this.getModel().getEntryRowCount(KEY_ENTRYENTITY); i++) {
          this.getModel().setValue(KEY_FREEZE, newValue, i);
        }
      }
      // 勾选的字段的子字段都要勾选
      DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(KEY_ENTRYENTITY);
      long id = changeData.getDataEntity().getLong("id");
      List<Integer> subRowIdx = getSubRowIdxByPid(dynamicObjectCollection, id);
      for (Integer rowIdx : subRowIdx) {
        // Descendant positions come from seq, which is one-based, hence the minus one to get the
        // zero-based row index.
        this.getModel().setValue(KEY_FREEZE, newValue, rowIdx - 1);
      }
      this.getModel().endInit();
      this.updateViewAndRecoverSelectRows();
    } else if (KEY_FREEZER.equals(e.getProperty().getName())) {
      ChangeData changeData = e.getChangeSet()[0];
      Boolean newValue = (Boolean) changeData.getNewValue();
      this.getModel().beginInit();
      // 勾选某个字段的后冻结时，则该字段后面的字段都要勾选
      int curIdx = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
      int rowCnt = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
      if (newValue) {
        for (int i = curIdx + 1; i < rowCnt; i++) {
          this.getModel().setValue(KEY_FREEZER, newValue, i);
        }
      } else {
        for (int i = curIdx - 1; i >= 0; i--) {
          this.getModel().setValue(KEY_FREEZER, newValue, i);
        }
      }
      // 勾选的字段的子字段都要勾选
      DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(KEY_ENTRYENTITY);
      long id = changeData.getDataEntity().getLong("id");
      List<Integer> subRowIdx = getSubRowIdxByPid(dynamicObjectCollection, id);
      for (Integer rowIdx : subRowIdx) {
        this.getModel().setValue(KEY_FREEZER, newValue, rowIdx - 1);
      }
      this.getModel().endInit();
      this.updateViewAndRecoverSelectRows(KEY_ENTRYENTITY);
    } else {
      this.showItemBar();
    }
  }

  public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    if (e.getSource() instanceof FieldEdit) {
      FieldEdit fieldEdit = (FieldEdit) e.getSource();
      int rowIndex = e.getRowIndex();
      // A hide-box value equal to show mode means the row would become visible. For split
      // children, whose keys contain "___", the change is cancelled when it would exceed the
      // allowed split count.
      if (StringUtils.equalsIgnoreCase(fieldEdit.getKey(), KEY_HIDE)
          && isShowMode() == (Boolean) e.getValue()) {
        // 拆分列取消隐藏时，校验是否超过最大拆分列数
        String fieldKey = (String) this.getModel().getValue(KEY_FIELDKEY, rowIndex);
        if (StringUtils.contains(fieldKey, "___") && validFlexColumnSize(fieldKey)) {
          e.setCancel(true);
          this.updateViewAndRecoverSelectRows();
        }
      }

      // Front freeze and back freeze exclude each other on a row. Checking one while the other is
      // set is cancelled, and the cell is redrawn with its old value.
      if (StringUtils.equalsIgnoreCase(fieldEdit.getKey(), KEY_FREEZER)) {
        if ((Boolean) e.getValue() && (Boolean) this.getModel().getValue(KEY_FREEZE, rowIndex)) {
          e.setCancel(true);
          this.getView().updateView(KEY_FREEZER, rowIndex);
        }
      }

      if (StringUtils.equalsIgnoreCase(fieldEdit.getKey(), KEY_FREEZE)) {
        if ((Boolean) e.getValue() && (Boolean) this.getModel().getValue(KEY_FREEZER, rowIndex)) {
          e.setCancel(true);
          this.getView().updateView(KEY_FREEZE, rowIndex);
        }
      }
    }
  }

  private boolean isExistValueInCol(String key, Object value) {
    // Scans rows top-down and returns true at the first row whose cell equals value. It stops with
    // false at the first row whose field key occurs, as a substring, in the comma-joined list of
    // split children hidden by hideFlex, so rows after that one are not checked.
    int curRows = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
    String cacheRes = getPageCache().get("field_hide_felx_key");
    for (int i = 0; i < curRows; i++) {
      if (Objects.equals(value, this.getModel().getValue(key, i))) {
        return true;
      }
      String fieldKey = (String) this.getModel().getValue(KEY_FIELDKEY, i);
      if (StringUtils.isNotEmpty(cacheRes) && cacheRes.contains(fieldKey)) {
        return false;
      }
    }
    return false;
  }

  private void toggleButton(String fieldName, boolean isOpen, String key) {
    // Sets fieldName on every row. Front freeze skips rows with back freeze, so the two never
    // coexist on one row.
    this.getModel().beginInit();
    int rowCount = this.getModel().getEntryRowCount("entryEntity");
    // Turns the on/off request into the stored value, which is inverted for the hide column in
    // show mode. Example: hide-all (isOpen true) writes false, meaning not shown, in show mode,
    // and true in normal mode.
    boolean writeValue = (StringUtils.equalsIgnoreCase(fieldName, KEY_HIDE) && isShowMode()) != isOpen;
    for (int i = 0; i < rowCount; i++) {
      // 全部固定时，不对已设置后冻结的行进行操作
      if (StringUtils.equalsIgnoreCase(fieldName, KEY_FREEZE)) {
        if (isOpen && (Boolean) this.getModel().getValue(KEY_FREEZER, i)) {
          continue;
        }
      }
      this.getModel().setValue(fieldName, writeValue, i);
    }
    this.getModel().endInit();
    String sourceType = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE_TYPE);
    if (!StringUtils.isEmpty(sourceType) && StringUtils.equals("report", sourceType)) {
      // After show-all on a report, split children may exceed the limit, so the actual split
      // counts from the report's flex service are checked against the allowed counts. Over the
      // limit, a tip appears when the field can split and its saved config has flexSplit 1, and
      // the extra children are hidden.
      if (KEY_BUTTON_ALL_SHOW.equals(key) && !isOpen) {
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        ReportList reportList = (ReportList) parentView.getControl("reportlistap");
        if (reportList == null) {
          updateViewAndRecoverSelectRows();
          return;
        }
        String flexMaxSizeShowMapStr = (String) reportList.getView().getPageCache().get("flexMaxSizeShowMap");
        String flexFieldCanSplitMapStr = (String) reportList.getView().getPageCache().get("flexFieldCanSplitMap");
        List<GridConfigurationRow> configurationRowList = getGridConfigRows();
        Map<String,Integer> flexSplitMap = configurationRowList.stream().collect(Collectors.toMap(GridConfigurationRow::getFieldKey, GridConfigurationRow::getFlexSplit, (o, o2) -> o));
        if (StringUtils.isEmpty(flexFieldCanSplitMapStr) || StringUtils.isEmpty(flexMaxSizeShowMapStr)) {
          updateViewAndRecoverSelectRows();
          return;
        }
        if (reportList.getFlexColumnSplitService() != null) {
          Map<String, Integer> map = reportList.getFlexColumnSplitService().getActualSplitColumnSize();
          Map<String, String> flexMaxShowMap = (Map<String, String>) SerializationUtils.fromJsonString(flexMaxSizeShowMapStr, Map.class);
          Map<String, Boolean> flexFieldCanSplitMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(flexFieldCanSplitMapStr, Map.class);
          for (Map.Entry<String, Integer> entry : map.entrySet()) {
            boolean flag = true;
            // The map key is split on commas: the first part is looked up as the field key and the
            // second is shown in the tip.
            String[] entryKeys = entry.getKey().split(",");
            Integer entryValue = entry.getValue();
            String maxSizeStr = flexMaxShowMap.get(entryKeys[0]);
            if(StringUtils.isEmpty(maxSizeStr)) {
              continue;
            }
            // 如果实际拆分列大小大于设置拆分列大小，则提示
            int maxSize = Integer.parseInt(maxSizeStr);
            // Example: 5 actual split columns against an allowed "3" hides the children beyond the
            // third.
            if (entryValue > maxSize) {
              String fieldKey = entryKeys[0];
              if (flexFieldCanSplitMap.containsKey(fieldKey) && flexFieldCanSplitMap.get(fieldKey) && flexSplitMap.containsKey(fieldKey) && flexSplitMap.get(fieldKey) == 1)
                showFlexExtendMaxTips(entryKeys[1], maxSize);
              flag = false;
            }
            if (!flag)
              hideFlex(maxSize, entryKeys[0], parentView);
          }
        }
      }
    }
    updateViewAndRecoverSelectRows();
  }

  private void hideFlex(int maxSize, String fieldKey, IFormView parentView) {
    // Collects the grid row ids of every field the parent marks as splittable, then hides visible
    // children beyond maxSize. Each pass only considers rows whose field key contains fieldKey
    // followed by "___".
    if (parentView.getPageCache().get("flexFieldKeys") == null ||
        parentView.getPageCache().get("flexFieldCanSplitMap") == null) {
      return;
    }
    List<String> flexFieldList = SerializationUtils.fromJsonStringToList((String) parentView.getPageCache().get("flexFieldKeys"), String.class);
    Map<String, Boolean> flexFieldCanSplitMap = (Map<String, Boolean>) SerializationUtils.fromJsonString((String) parentView.getPageCache().get("flexFieldCanSplitMap"), Map.class);
    DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
    List<Long> flexFieldPkIdList = new ArrayList<>();
    for (String key : flexFieldList) {
      boolean flag = flexFieldCanSplitMap.get(key) == null ? false : flexFieldCanSplitMap.get(key);
      if (!flag) {
        continue;
      }
      for (DynamicObject obj : collection) {
        if (key.equals(obj.getString("fieldkey"))) {
          flexFieldPkIdList.add(Long.valueOf(obj.getPkValue().toString()));
          break;
        }
      }
    }
    for (Long parentId : flexFieldPkIdList) {
      //fieldkey+___ pid等于parentId 同时从上到下 count需要等于最大拆分列 如果拆分列已经隐藏不处理 列id都小于maxsize 其他的都需要隐藏
      hideFlex(collection, parentId, maxSize, fieldKey);
    }
  }

  private void hideFlex(DynamicObjectCollection dynamicObjectCollection, long pid,int maxSize,String key) {
    // Counts the same way as hideFlexByParentId, but only over split children of key. The hidden
    // field keys are written comma-joined to field_hide_felx_key, and each call replaces the
    // previous value.
    int count=0;
    if (pid > 0) {
      StringBuilder sb = new StringBuilder();
      for (DynamicObject dynamicObject : dynamicObjectCollection) {
        String fieldKey = dynamicObject.getString("fieldkey");
        if(!StringUtils.contains(fieldKey,key+"___")) {
          continue;
        }
        long parentId = dynamicObject.getLong("pid");
        boolean isHide = isShowMode() != dynamicObject.getBoolean(KEY_HIDE);
        if (pid == parentId && !isHide) {
          count++;
        }
        if (pid == parentId && count > maxSize) {
          dynamicObject.set(KEY_HIDE, !isShowMode());
          sb.append(dynamicObject.get("fieldkey")).append(",");
        }
      }
      // 记录被隐藏的拆分列
      getPageCache().put("field_hide_felx_key", sb.toString());
    }
  }

  private boolean validateData() {
    // Rejects confirm when a row is both frozen and hidden, naming the one-based row, or when any
    // unfrozen row is followed by a frozen one. Otherwise the flex split limits decide.
    boolean isValid = true;
    int colCount = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
    int realAppendTime = 0;
    for (int i = 0; i < colCount; i++) {
      boolean freeze = (Boolean) this.getModel().getValue(KEY_FREEZE, i);
      boolean hide = isShowMode() != (Boolean) this.getModel().getValue(KEY_HIDE, i);
      isValid = !(freeze && hide);
      if (!isValid) {
        this.getView().showErrorNotification(
            String.format(
                ResManager.loadKDString("在第%s行中，隐藏与冻结一起会导致无效。", "GridConfigPlugin_0", BOS_FORM_BUSINESS), new Object[]{i + 1}));
        break;
      }

      // 冻结列需要在非冻结列前面，否则报错不让提交保存
      if (!freeze && i < colCount - 1) {
        if ((Boolean) this.getModel().getValue(KEY_FREEZE, i + 1)) {
          realAppendTime++;
        }
      }
    }

    // 冻结列需要在非冻结列前面，否则报错不让提交保存
    if (realAppendTime != 0) {
      this.getView().showErrorNotification(ResManager.loadKDString("冻结列需要在非冻结列之前。", "GridConfigPlugin_2", BOS_FORM_BUSINESS));
      return false;
    }
    isValid = isValid && validFlexColumn();
    return isValid;
  }

  private boolean validFlexColumn() {
    // 确认前，需要校验当前报表的拆分列是否符合要求
    IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
    ReportList reportList = (ReportList) parentView.getControl("reportlistap");
    if (reportList == null) {
      return true;
    }
    if (parentView.getPageCache().get("flexFieldKeys") == null ||
        parentView.getPageCache().get("flexFieldCanSplitMap") == null ||
        parentView.getPageCache().get("flexMaxSizeShowMap") == null) {
      return true;
    }
    List<String> flexFieldList = SerializationUtils.fromJsonStringToList((String) parentView.getPageCache().get("flexFieldKeys"), String.class);
    Map<String, Boolean> flexFieldCanSplitMap = (Map<String, Boolean>) SerializationUtils.fromJsonString((String) parentView.getPageCache().get("flexFieldCanSplitMap"), Map.class);
    Map<String,String> flexMaxSizeShowMap = (Map<String, String>) SerializationUtils.fromJsonString((String) parentView.getPageCache().get("flexMaxSizeShowMap"), Map.class);
    DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
    Map<Long,String> flexFieldMap=new HashMap<>();
    for (String fieldKey : flexFieldList) {
      boolean flag = flexFieldCanSplitMap.getOrDefault(fieldKey, Boolean.FALSE);
      if (!flag) {
        continue;
      }
      for (DynamicObject obj : collection) {
        if (fieldKey.equals(obj.getString("fieldkey"))) {
          // The value packs the field key and display name with a comma; they are split apart
          // again below.
          flexFieldMap.put(Long.valueOf(obj.getPkValue().toString()),fieldKey+","+obj.getString("fieldname"));
          break;
        }
      }
    }
    Boolean flag = true;
    for(Map.Entry<Long,String> entry : flexFieldMap.entrySet()) {
      Long parentId = entry.getKey();
      String[] strings = entry.getValue().split(",");
      int size = countSubRowShowByPid(collection, parentId);
      int maxSize =Integer.parseInt(flexMaxSizeShowMap.get(strings[0]));
      if(size > maxSize) {
        showFlexExtendMaxTips(strings[1],maxSize);
        flag = false;
      }
    }

    if (!flag) {
      return flag;
    }

    return true;
  }

  private boolean validFlexColumnSize(String fieldKey) {
    // 校验再显示一列拆分列后是否超过最大拆分列数
    IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
    ReportList reportList = (ReportList) parentView.getControl("reportlistap");
    if (reportList == null) {
      return false;
    }
    if (parentView.getPageCache().get("flexMaxSizeShowMap") == null) {
      return false;
    }
    Map<String,String> flexMaxSizeShowMap = (Map<String, String>) SerializationUtils.fromJsonString((String) parentView.getPageCache().get("flexMaxSizeShowMap"), Map.class);
    String flexKey=fieldKey.split("___")[0];
    DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
    for (DynamicObject obj : collection) {
      if (flexKey.equals(obj.getString("fieldkey"))) {
        Long parentId = Long.valueOf(obj.getPkValue().toString());
        int size = countSubRowShowByPid(collection, parentId);
        int maxSize =Integer.parseInt(flexMaxSizeShowMap.get(flexKey));
        if(size+1 > maxSize) {
          showFlexExtendMaxTips(obj.getString("fieldName"),maxSize);
          return true;
        }
      }
    }
    return false;
  }

  private void showFlexExtendMaxTips(String fieldName,int maxSize) {
    // Shows a non-blocking tip naming the field and its maximum number of split columns.
    this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s最多拆分显示%2$s列。", "GridConfigPlugin_3", BOS_FORM_BUSINESS), fieldName, maxSize));
  }

  private int countSubRowShowByPid(DynamicObjectCollection dynamicObjectCollection, long pid) {
    // Counts the visible direct children of pid plus every descendant of each, with descendants
    // counted whether shown or not.
    List<Integer> subRowIdx = new ArrayList<>(10);
    if (pid > 0) {
      for (DynamicObject dynamicObject : dynamicObjectCollection) {
        long parentId = dynamicObject.getLong("pid");
        boolean isHide = isShowMode() != dynamicObject.getBoolean(KEY_HIDE);
        if (pid == parentId && !isHide) {
          subRowIdx.add((Integer) dynamicObject.get("seq"));
          List<Integer> subSubRowIdx = getSubRowIdxByPid(dynamicObjectCollection,
              dynamicObject.getLong("id"));
          subRowIdx.addAll(subSubRowIdx);
        }
      }
    }
    return subRowIdx.size();
  }

  private void getReturnDataToParent(Map<String, Object> result) {
    // Fills result with the current rows serialized as JSON, the config key, the cached children
    // of merged fields, the incoming configuration as gridConfigOld, and the isshowzero parameter.
    // The action is always set to setConfig, overwriting any earlier value.
    List<GridConfigurationRow> configRows = this.covertToBeanList();
    result.put(ACTION, "setConfig");
    String gridConfigKey = (String) getView().getFormShowParameter().getCustomParam(GRIDCONFIGKEY);
    result.put(GRIDCONFIGKEY, gridConfigKey);
    result.put(GRIDCONFIG, SerializationUtils.toJsonString(configRows));
    result.put(REP_FLEX_CHILDREN_LIST, getPageCache().get(REP_FLEX_CHILDREN_LIST));
    result.put("gridConfigOld", this.getView().getFormShowParameter().getCustomParam(GRIDCONFIG));
    result.put(IS_SHOW_ZERO, getView().getFormShowParameter().getCustomParam("isshowzero"));
  }

  private void convertToModel(List<GridConfigurationRow> storeSetting) {
    // Replaces every grid row with storeSetting; a null or empty list leaves the grid untouched.
    if (storeSetting == null) {
      return;
    } else {
      int size = storeSetting.size();
      if (size <= 0) {
        return;
      }
      this.getModel().beginInit();
      if (this.getModel().getEntryRowCount(KEY_ENTRYENTITY) > 0) {
        this.getModel().deleteEntryData(KEY_ENTRYENTITY);
      }
      // Batch creation gives one empty row per top-level setting; child rows are added on top of
      // these by insertIntoEntry.
      this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, size);
      int rowIndex = 0;
      for (GridConfigurationRow bean : storeSetting) {
        // Each top-level setting takes its own row plus the rows of its inserted descendants, so
        // the next top-level index advances by that count. Example: a first field with two
        // children returns 3, so the second field starts at row 3.
        rowIndex += insertIntoEntry(bean, rowIndex, bean.isFreeze(), bean.isFreezer(),
            configRow -> isFlexSplit(configRow));
      }
      this.getModel().endInit();
      this.getView().updateView(KEY_ENTRYENTITY);
    }
  }

  private boolean isFlexSplit(GridConfigurationRow configRow) {
    // Decides whether a field's children are inserted. A cached flexset_ state wins unless a reset
    // is in progress. With no flex configuration, children are always shown. Otherwise the
    // matching flex row's flexSplit is used, or its default split when unset or during reset, and
    // the result is cached. Example: flexSplit -1 with default split true caches "1" and returns
    // true. Fields absent from the flex configuration show their children.
    String flexSet = getPageCache().get(FLEX_SET_PREFIX + configRow.getFieldKey());
    if (StringUtils.isNotBlank(flexSet) && !"true".equals(getPageCache().get("isReset"))) {
      return FLEX_SPLIT_STAT.equals(flexSet);
    }
    String flexGridConfigRowStr = (String) getView().getFormShowParameter().getCustomParam(FLEXGRIDCONFIG);
    if (StringUtils.isBlank(flexGridConfigRowStr) || StringUtils.equals(flexGridConfigRowStr, "[]")) {
      return true;
    }
    if (flexGridConfigRows == null) {
      flexGridConfigRows = SerializationUtils.fromJsonStringToList(flexGridConfigRowStr, FlexGridConfigRow.class);
    }
    if (flexGridConfigRows != null) {
      for (FlexGridConfigRow flexGridConfigRow : flexGridConfigRows) {
        if (configRow.getFieldKey().equals(flexGridConfigRow.getFieldKey())) {
          int flexSplit = "true".equals(getPageCache().get(IS_RESET)) ? FLEX_NOSET_STAT: flexGridConfigRow.getFlexSplit();
          flexSet = flexSplit == FLEX_NOSET_STAT ? (flexGridConfigRow.isDefaultSplit() ? FLEX_SPLIT_STAT : FLEX_MERGE_STAT) : (flexSplit + "");
          getPageCache().put(FLEX_SET_PREFIX + configRow.getFieldKey(), flexSet);
          return FLEX_SPLIT_STAT.equals(flexSet);
        }
      }
    }
    return true;
  }

  private int insertIntoEntry(GridConfigurationRow configRow, int rowIndex, boolean isFreeze, boolean isFreezer, Predicate<GridConfigurationRow> showChildren) {
    // Writes one setting into rowIndex and, when showChildren allows, inserts each child as a new
    // row under it and recurses. The freeze flags of the top-level call are passed down, so
    // children of a frozen field are frozen too. Returns the number of rows written, this one
    // included.
    int insertRows = 1;
    this.getModel().setValue(KEY_FIELDNAME, configRow.getFieldName(), rowIndex);
    this.getModel().setValue(KEY_COLWIDTH, configRow.getColWidth(), rowIndex);
    this.getModel().setValue(KEY_FIELDKEY, configRow.getFieldKey(), rowIndex);
    this.getModel().setValue(KEY_TEXTALIGN, configRow.getTextAlign(), rowIndex);
    this.getModel().setValue(KEY_FREEZE, isFreeze || configRow.isFreeze(), rowIndex);
    this.getModel().setValue(KEY_FREEZER, isFreezer || configRow.isFreezer(), rowIndex);
    // The stored hide value is inverted in show mode, matching covertToBeanList.
    this.getModel().setValue(KEY_HIDE, isShowMode() !=configRow.isHide(), rowIndex);
    List<GridConfigurationRow> childrenList = configRow.getChildren();
    if (!CollectionUtils.isEmpty(childrenList) && showChildren.test(configRow)) {
      for (GridConfigurationRow item : childrenList) {
        // The returned index of the new row is where this child and its own subtree are written.
        int insertEntryRow = getModel().insertEntryRow(ENTRYENTITY, rowIndex);
        insertRows += insertIntoEntry(item, insertEntryRow, isFreeze, isFreezer, showChildren);
      }
    }
    // children为空且已有拆分状态时，与页面缓存中的拆分状态同步
    if (CollectionUtils.isEmpty(childrenList) && configRow.getFlexSplit() != -1) {
      // The first load seeds the cache from the setting. After that, the cached state, possibly
      // changed by split or merge, overrides the setting.
      if (StringUtils.isEmpty(getPageCache().get(FLEX_SET_PREFIX + configRow.getFieldKey()))) {
        getPageCache().put(FLEX_SET_PREFIX + configRow.getFieldKey(), String.valueOf(configRow.getFlexSplit()));
      } else {
        configRow.setFlexSplit(Integer.parseInt(getPageCache().get(FLEX_SET_PREFIX + configRow.getFieldKey())));
      }
    }
    return insertRows;
  }

  private List<GridConfigurationRow> covertToBeanList() {
    // Rebuilds the settings tree from the flat rows. Rows with pid 0 become top-level; others are
    // added to the children of the row whose id equals pid, which must come earlier in the
    // collection or the row is dropped. Each bean gets the cached split state, -1 when none, and a
    // flex max size of 0 once a state is set.
    DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
    Map<Integer, GridConfigurationRow> columnMap = new HashMap<>(collection.size());
    List<GridConfigurationRow> beans = new ArrayList(collection.size());
    for (DynamicObject config : collection) {
      boolean isHide = isShowMode() != config.getBoolean(KEY_HIDE);
      GridConfigurationRow bean = new GridConfigurationRow(new LocaleString(config.getString(KEY_FIELDNAME)),
          config.getInt(KEY_COLWIDTH), config.getString(KEY_TEXTALIGN), config.getString(KEY_FIELDKEY),
          isHide, config.getBoolean(KEY_FREEZE), config.getBoolean(KEY_FREEZER));
      String flexsetPageCacheVal = getPageCache().get(FLEX_SET_PREFIX + config.getString(KEY_FIELDKEY));
      String flexSet = StringUtils.isNotEmpty(flexsetPageCacheVal) ? flexsetPageCacheVal : "-1";
      if (StringUtils.isNotBlank(flexSet)) {
        bean.setFlexSplit(Integer.parseInt(flexSet));
        if (bean.getFlexSplit() != FLEX_NOSET_STAT) {
          //报表过滤掉最大拆分列数
          bean.setFlexMaxSize(0);
        }
      }
      // The bean is registered by id before its own pid is resolved, so later rows can attach to
      // it.
      columnMap.put(config.getInt("id"), bean);
      int pid = config.getInt("pid");
      if (pid == 0) {
        beans.add(bean);
      } else {
        GridConfigurationRow parentColumn = columnMap.get(pid);
        if (parentColumn != null) {
          List<GridConfigurationRow> childColumns = parentColumn.getChildren();
          childColumns.add(bean);
        }
      }
    }
    return beans;
  }

  private List<Integer> getSubRowIdxByPid(DynamicObjectCollection dynamicObjectCollection, long pid) {
    // Returns the one-based seq of every descendant of pid, depth first, each child followed by
    // its own descendants. A pid of 0 or below returns an empty list.
    List<Integer> subRowIdx = new ArrayList<>(10);
    if (pid > 0) {
      for (DynamicObject dynamicObject : dynamicObjectCollection) {
        long parentId = dynamicObject.getLong("pid");
        if (pid == parentId) {
          subRowIdx.add((Integer) dynamicObject.get("seq"));
          List<Integer> subSubRowIdx = getSubRowIdxByPid(dynamicObjectCollection, dynamicObject.getLong("id"));
          subRowIdx.addAll(subSubRowIdx);
        }
      }
    }
    return subRowIdx;
  }

  @Override
  public void tabSelected(TabSelectEvent paramTabSelectEvent) {
    // Opens the option form into the option container the first time the option tab is selected,
    // and only for entry or report sources. The page id is cached so getOption and
    // saveOptionWithResult can reach that view, and the init flag stops it from opening twice.
    String formId = null;
    if (OPTIONTAB.equals(paramTabSelectEvent.getTabKey())) {
      // 判断当前选项卡是否已经初始化过，已经初始化不再初始化，未初始化的初始化并打开表单
      if(isOptionTabInitComplete()) {
        return;
      }
      if (isEntryOrReport()) {
        formId = "bos_gridoptiontpl";
      }
      String entityNumber = getEntityNum();
      if (StringUtils.isNotBlank(formId)) {
        ParameterShowParameter parameter = new ParameterShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setFormId(formId);
        parameter.setCustomParam("bindformid", entityNumber);
        parameter.setCustomParam("extend", getView().getFormShowParameter().getCustomParam(GRIDCONFIGKEY));
        parameter.setCustomParam("userparatype", UserParaType.GRID.getValue());
        parameter.setCustomParam(SOURCE_TYPE, getView().getFormShowParameter().getCustomParam(SOURCE_TYPE));
        parameter.getOpenStyle().setTargetKey("option");
        getPageCache().put(LIST_OPTION_PAGE_ID, parameter.getPageId());
        getView().showForm(parameter);
        updateOpTabInitStatus(true);
      }

    }

  }

  private boolean isOptionTabInitComplete(){
    // Defaults to false when never set, since parseBoolean of "null" is false.
    Object result = getPageCache().get("optiontabinit");
    return Boolean.parseBoolean(String.valueOf(result));
  }
  private void updateOpTabInitStatus(boolean status){
    getPageCache().put("optiontabinit", String.valueOf(status));
  }

  private Map<String, Object> getOption() {
    // Serializes the option page's data entity to a map, including default values and non-database
    // properties but not complex properties. Other source types give an empty map.
    String listOptionPageId = getPageCache().get(LIST_OPTION_PAGE_ID);
    IFormView listOptionView = getView().getViewNoPlugin(listOptionPageId);
    if (isEntryOrReport()) {
      IDataModel optionModel = (IDataModel) listOptionView.getService(IDataModel.class);
      DynamicObject dataEntity = optionModel.getDataEntity();
      // 按选项数据实体的类型序列化
      DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
      binder.setOnlyDbProperty(false);
      binder.setSerializeDefaultValue(true);
      DcJsonSerializer jser = new DcJsonSerializer(binder);
      jser.setSerializeComplexProperty(false);
      return jser.serializeToMap(dataEntity, null);
    } else {
      return new HashMap<>();
    }
  }

  private boolean isEntryOrReport() {
    Object sourceType = getView().getFormShowParameter().getCustomParams().get(SOURCE_TYPE);
    return "entry".equals(sourceType) || "report".equals(sourceType);
  }

  private void saveOptionWithResult(Map<String, Object> result) {
    // Runs only when the option tab was opened: it triggers parametersave on the option page, then
    // adds that page's data under option.
    if(isOptionTabInitComplete()) {
      String listOptionPageId = getPageCache().get(LIST_OPTION_PAGE_ID);
      IFormView listOptionView = getView().getViewNoPlugin(listOptionPageId);
      if (listOptionView != null) {
        listOptionView.invokeOperation("parametersave");
        result.put("option", getOption());
      }
    }
  }

  // 去除多语言后的预设配置，用于与当前配置比较
  private String removeLangForResetGridconfig(){
    String configRowsStr = (String) this.getView().getFormShowParameter().getCustomParam(RESETGRIDCONFIG);
    if(StringUtils.isNotBlank(configRowsStr)) {
      List<GridConfigurationRow> configurationRowList = SerializationUtils.fromJsonStringToList(configRowsStr, GridConfigurationRow.class);
      removeLangForResetGridconfig(configurationRowList);
      configRowsStr = SerializationUtils.toJsonString(configurationRowList);
    }
    return configRowsStr;
  }

  private void removeLangForResetGridconfig(List<GridConfigurationRow> configurationRowList){
    // Rebuilds each field name as a plain LocaleString from its text, drops the children of merged
    // fields (flexSplit 0), and recurses into the remaining children. The preset then serializes
    // in the same shape as the covertToBeanList output it is compared with on confirm.
    if(CollectionUtils.isEmpty(configurationRowList)) {
      return;
    }
    for( GridConfigurationRow configurationRow: configurationRowList){
      configurationRow.setFieldName(new LocaleString(configurationRow.getFieldName().toString()));
      if(configurationRow.getFlexSplit()==0) {
        configurationRow.setChildren(new ArrayList<>(0));
      }
      if((configurationRow.getChildren()!=null)&&(configurationRow.getChildren().size()>0)){
        removeLangForResetGridconfig(configurationRow.getChildren());
      }
    }
  }

  private boolean isChange() {
    // Reports a change when the model is dirty or the option tab was opened. Otherwise it reports
    // one only when a split count was cut on load, flagged by bos_lastFlexMaxSizeChange, or when a
    // field's seq differs from the cached original order.
    if(!getModel().getDataChanged() && !isOptionTabInitComplete()) {
      boolean b;
      Map<String, Integer> lastSeqs = new HashMap(16);
      DynamicObjectCollection cols = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
      for (int i = 0; i < cols.size(); i++) {
        lastSeqs.put(((DynamicObject)cols.get(i)).getString(KEY_FIELDKEY), ((DynamicObject)cols.get(i)).getInt("seq"));
      }
      String lastFlexMaxSizeChange = (String)this.getView().getPageCache().get("bos_lastFlexMaxSizeChange");
      b = StringUtils.equals("true",lastFlexMaxSizeChange) || hasSeqChange(lastSeqs);
      if(!b){
        return false;
      }
    }
    return true;
  }


  private void cacheOriginColumnSeqs() {
    // Saves field key to seq for all rows as JSON; a repeated key keeps the later row's seq.
    DynamicObjectCollection cols = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
    if (cols != null) {
      Map<String, Integer> originSeqs = new HashMap<>(cols.size());
      for (int i = 0; i < cols.size(); i++) {
        originSeqs.put(((DynamicObject) cols.get(i)).getString(KEY_FIELDKEY), ((DynamicObject) cols.get(i)).getInt("seq"));
      }
      this.getView().getPageCache().put(ORIGINSEQS, SerializationUtils.toJsonString(originSeqs));
    }
  }

  private boolean isReportColumnAdjustable() {
    // Only a report source with a Boolean bos_columnConfig parameter can turn adjustment off;
    // every other case is adjustable.
    String sourceType = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE_TYPE);
    if (StringUtils.equals(sourceType, "report")) {
      Object columnConfig = this.getView().getFormShowParameter().getCustomParam("bos_columnConfig");
      if (columnConfig instanceof Boolean) {
        return (Boolean) columnConfig;
      }
    }
    return true;
  }

  private void updateReportColumnAdjustability() {
    // Stops row dragging in the grid when report columns are locked.
    if (!isReportColumnAdjustable()) {
      Map<String, Object> meta = new HashMap<>(2);
      meta.put("dragEntryRow", false);
      this.getView().updateControlMetadata(KEY_ENTRYENTITY, meta);
    }
  }

  private void appendFlexConfig(List<GridConfigurationRow> currentFields) {
    // Gives each field the children of the matching flex configuration row, the last match
    // winning, then recurses into those children. It requires flexGridConfigRows to be parsed
    // before it is called.
    if (CollectionUtils.isEmpty(currentFields)) {
      return;
    }
    for (GridConfigurationRow curFld : currentFields) {
      for (GridConfigurationRow row : flexGridConfigRows) {
        if (StringUtils.equals(curFld.getFieldKey(), row.getFieldKey())) {
          curFld.setChildren(row.getChildren());
        }
      }
      appendFlexConfig(curFld.getChildren());
    }
  }

  private void loadShowModeParam() {
    // A missing or non-boolean parameter value gives false, which is normal mode.
    String val = loadSysCustomValue(PARAM_KEY_SHOW_MODE);
    boolean showMode = Boolean.parseBoolean(val);
    getPageCache().put(PAGE_CACHE_SHOW_MODE, String.valueOf(showMode));
  }

  private boolean isShowMode() {
    return Boolean.parseBoolean(getPageCache().get(PAGE_CACHE_SHOW_MODE));
  }

  private String loadSysCustomValue(String key){
    // Reads one key from the cached system custom parameters. Returns an empty string when the
    // service or the result map is absent, and otherwise the map's value, which may be null.
    CustomParam customParam=new CustomParam();
    Set<String> set=new HashSet<>();
    set.add(key);
    customParam.setSearchKeySet(set);
    IParameterReaderService service = (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);
    if(service == null) {
      return "";
    }
    Map<String, String> ret = service.loadCustomParameterFromCache(customParam);
    return ret == null ? "" : ret.get(key);
  }
}
