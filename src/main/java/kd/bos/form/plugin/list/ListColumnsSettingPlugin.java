/*
 * A settings dialog for list columns. It builds a tree-shaped grid from a list of column maps
 * taken from the show parameters, the factory defaults, a page-cache backup or the user's global
 * setting. The user can show or hide, freeze, align, reorder, split and merge columns in that
 * grid. The edited rows are turned back into nested column maps and stored as a per-user setting,
 * keyed by scheme where one applies. State that must survive between requests is kept in the page
 * cache. This covers the show mode, the split flag of each flex column, flex limits, backups, a
 * reset flag and an initial snapshot used by dataChanged.
 */
package kd.bos.form.plugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IListColumnsSetting;
import kd.bos.form.plugin.ListFieldsControlPlugin;
import kd.bos.inte.api.IInteService;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Flex columns ("kd.bos.list.FlexListColumn") own dimension rows ("kd.bos.list.ListFlexDimension")
 * that are linked through pid/id. The number of those rows that may be shown is capped by
 * getMaxShow.
 */
public class ListColumnsSettingPlugin extends AbstractFormPlugin implements IListColumnsSetting {

    private static final String KEY_BUTTON_RESET = "reset";
    private static final String KEY_BUTTON_ALL_ACTIVE = "btnallactive";
    private static final String KEY_BUTTON_ALL_FIXED = "btnallfiexd";
    private static final String KEY_BUTTON_ALL_SHOW = "btnallshow";
    private static final String KEY_BUTTON_ALL_HIDE = "btnallhide";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_BUTTON_MOVE_UP = "btnmoveup";
    private static final String KEY_BUTTON_MOVE_DOWN = "btnmovedown";
    private static final String KEY_BUTTON_ONLY_SHOW_HEADER ="btonlyshowheader";

    private static final String KEY_FREEZE = "ffixed";
    /**
     * afterMoveEntryUp/Down pass this to DynamicObject.get as a property index and compare the
     * result with Boolean values. Everywhere else the freeze flag is read by its name, KEY_FREEZE.
     */
    private static final int KEY_FREEZE_COL_INDEX = 7;

    private static final String ENTITYID = "entityId";
    private static final String FVISIBLE = "fvisible";
    private static final String ISRESET = "isReset";
    private static final String ENTRYENTITY = "entryEntity";
    private static final String ISLOOKUP = "isLookup";
    private static final String LISTFIELDKEY = "listFieldKey";
    private static final String FWIDTH = "fwidth";
    private static final String WIDTH = "width";
    private static final String FVISIBLEVALUE = "fvisiblevalue";
    private static final String VISIBLE = "visible";
    private static final String KEY_BUTTON_SET_TOP = "btnsettop";
    private static final String KEY_BUTTON_SET_BOTTOM = "btnsetbottom";

    /**
     * The three page-cache keys below work together. BACKUP_COLUMNS holds the grid before the
     * global toggle is switched on and is used once, then cleared. IS_INITIALIZING makes
     * propertyChanged ignore the toggle while afterCreateNewData sets it. INITIAL_COLUMNS is the
     * JSON that dataChanged compares against.
     */
    private static final String BACKUP_COLUMNS = "backupColumns";
    private static final String IS_INITIALIZING = "isInitializing";
    private static final String INITIAL_COLUMNS = "initialColumns";

    /**
     * The system parameter read by loadShowModeParam; the result is stored under
     * PAGE_CACHE_SHOW_MODE so that isShowMode never has to call the parameter service again.
     */
    private static final String PARAM_KEY_SHOW_MODE = "list_column_header_show_mode";
    private static final String PAGE_CACHE_SHOW_MODE= "listColShowMode";

    /**
     * Page-cache key for the JSON map behind flexSplitColumnCache. It holds the fdataindex_* and
     * expandbaseprop_* entries that createEntryRow records and addListColumn reads back.
     */
    private static final String FLEX_SPLIT_COLUMN_CACHE = "flexSplitColumnCache";

    private static final Log log = LogFactory.getLog(ListFieldsControlPlugin.class);

    /**
     * In-memory copy of the page-cache map. It is null until first used and is dropped again by
     * flushFlexSplitColumnCache.
     */
    private Map<String, String> flexSplitColumnCache;

    /**
     * Loads the map from the page cache on first use, or starts an empty map, so that many puts
     * during one grid build cost only one deserialisation.
     */
    private Map<String, String> getFlexSplitColumnCache(){
        if (flexSplitColumnCache == null){
            String json = this.getPageCache().get(FLEX_SPLIT_COLUMN_CACHE);
            if (StringUtils.isNotBlank(json)) {
                flexSplitColumnCache = SerializationUtils.fromJsonString(json, Map.class);
            } else {
                flexSplitColumnCache = new HashMap<>();
            }
        }
        return flexSplitColumnCache;
    }
    
    /**
     * Writes the map back only when it has entries, so an empty map leaves any earlier cached JSON
     * in place. The field is always set to null, which makes the next read reload from the page
     * cache.
     */
    private void flushFlexSplitColumnCache(){
        if (flexSplitColumnCache != null && !flexSplitColumnCache.isEmpty()){
            this.getPageCache().put(FLEX_SPLIT_COLUMN_CACHE, SerializationUtils.toJsonString(flexSplitColumnCache));
        }
        flexSplitColumnCache = null;
    }
    
    
    /**
     * Set to true by createEntryRow when a flex column arrives with a flexset value.
     * afterCreateNewData reads it to make the "flexset" operation column visible, and no shown
     * code sets it back to false.
     */
    private boolean isNeedExpandFlex;

    /**
     * A package-data listener adjusts the "flexset" operation column row by row as the grid is
     * rendered. On rows that are not flex columns, both the split and merge items are hidden. On
     * flex columns, the cached "flexset_<fieldkey>" value decides which item shows: "1" (split)
     * hides split, "0" hides merge, and no value hides both.
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn && "flexset".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                String fclass = pkEvent.getRowData().getString("fclass");
                String fkey = "flexset_" + pkEvent.getRowData().getString("ffieldkey");
                String flexset = this.getPageCache().get(fkey);
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("flexsplit".equalsIgnoreCase(operationColItem.getOperationKey()) || "flexmerge".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        if (!"kd.bos.list.FlexListColumn".equals(fclass)) {
                            operationColItem.setVisible(false);
                            continue;
                        }
                    }
                    if ("flexmerge".equalsIgnoreCase(operationColItem.getOperationKey()) && "kd.bos.list.FlexListColumn".equals(fclass)) {
                        if ("0".equals(flexset) || flexset == null) {
                            operationColItem.setVisible(false);
                        }
                    }
                    if ("flexsplit".equalsIgnoreCase(operationColItem.getOperationKey()) && "kd.bos.list.FlexListColumn".equals(fclass)) {
                        if ("1".equals(flexset) || flexset == null) {
                            operationColItem.setVisible(false);
                        }
                    }
                }
            }
        });
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        this.addClickListeners(new String[]{"btnok"});
        this.addClickListeners(new String[]{"btncancel"});
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The current row is read before any rebuild. The grid is refilled below, and the same
        // index is then passed to expand.
        TreeEntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        String fieldName = (String) getModel().getValue("ffieldkey", entryCurrentRowIndex);
        // Records the split state that afterDoOperation keeps for the field: "1" after a split and
        // "0" after a merge. createEntryRow, addListColumn and the package-data listener all read
        // this value.
        if ("flexsplit".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getPageCache().put("flexset_"+fieldName, "1");
        } else if ("flexmerge".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getPageCache().put("flexset_"+fieldName, "0");
        }
        if ("flexsplit".equals(afterDoOperationEventArgs.getOperateKey()) || "flexmerge".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The grid is rebuilt from the show-parameter list so that createEntryRow can add or
            // drop the flex column's child rows according to the flag just cached. The same row is
            // then expanded again.
            createListColumnsSetEntry(EntityMetadataCache.getDataEntityType(this.getEntityId()));
            this.getView().updateView(ENTRYENTITY);
            entryGrid.expand(entryCurrentRowIndex);
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Initialises the dialog. The order matters: the show mode is loaded first because
     * createEntryRow uses it to turn each column's visibility into the checkbox value. The grid is
     * built next, then the scheme rules are applied. The data-changed flag is cleared last and the
     * snapshot is taken after that, so the setup itself never counts as an edit.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadShowModeParam();
        initGridControl();
        super.afterCreateNewData(e);
        // In show mode a ticked box means the column is visible, so the column header is
        // relabelled to match.
        if (this.isShowMode()) {
            EntryGrid fvisibleGrid = this.getControl(ENTRYENTITY);
            fvisibleGrid.setColumnProperty(FVISIBLE, "header", ResManager.loadKDString("显示", "ListColumnsSettingPlugin_1", "bos-form-business", new Object[0]));
        }
        // isNeedExpandFlex is only correct here because initGridControl has just run
        // createEntryRow over every column.
        if (isNeedExpandFlex) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            entryGrid.setColumnProperty("flexset", "vi", true);
        }
        String schemeId = getSchemeId();
        if (StringUtils.isNotBlank(schemeId)) {
            SchemeQuery schemeQuery = new SchemeQuery();
            // The setting is read from its owner. By default that is the current user. For a copy
            // it is the scheme's owner. For a scheme shared by another user it is that user.
            String settingKey = getSettingKey(schemeId, isLookup());
            long owner = RequestContext.get().getCurrUserId();
            FilterScheme scheme = schemeQuery.getScheme(schemeId);
            boolean hasDisable = false;
            if (isCopy() && scheme != null) {
                owner = scheme.getUserId();
            }
            else {
                Object isformlistfieldscontrol = this.getView().getFormShowParameter().getCustomParam("isformlistfieldscontrol");
                // The whole dialog becomes read-only, toggle included, in two cases. One is that
                // the scheme no longer exists. The other is that the dialog was opened for form
                // list-field control and the scheme is fixed or shared and belongs to someone
                // else.
                if (scheme == null ||
                        isformlistfieldscontrol != null && Boolean.parseBoolean(isformlistfieldscontrol.toString()) && (scheme.isFixed() || scheme.isShare()) && RequestContext.get().getCurrUserId() != scheme.getUserId()) {
                    disableAll();
                    hasDisable=true;
                    getView().setEnable(false, "schemetipsnew");
                }
                if (scheme != null && scheme.isShare() && RequestContext.get().getCurrUserId() != scheme.getUserId()){
                    owner = scheme.getUserId();
                }
            }
            // A blank setting means this scheme has never stored its own columns, so schemetipsnew
            // defaults to "1" (global) unless the caller passed a schemetips value.
            String setting = UserConfigServiceHelper.getSetting(owner, settingKey);
            // 标记初始化开始，防止 propertyChanged 在初始化赋值时触发逻辑
            this.getPageCache().put(IS_INITIALIZING, "true");
            Object schemetips = this.getView().getFormShowParameter().getCustomParam("schemetips");
            if (schemetips == null) {
                if (StringUtils.isBlank(setting)) {
                    schemetips = "1";
                } else {
                    schemetips = "0";
                }
            }
            // IS_INITIALIZING is still "true" at this point, so this setValue does not back up or
            // rebuild the grid in propertyChanged.
            getModel().setValue("schemetipsnew", schemetips);
            // "1" means the scheme follows the global setting, so editing is locked. hasDisable
            // avoids calling disableAll twice.
            if (!hasDisable && "1".equals(schemetips)) {
                disableAll();
            }
            // 标记初始化完成，开始正常响应 propertyChanged
            this.getPageCache().put(IS_INITIALIZING, "false");
        }
        // 清除数据变更标记
        this.getModel().setDataChanged(false);
        // 保存初始列配置快照，用于 dataChanged() 比较是否有变更
        saveInitialColumnsSnapshot();
    }


    /**
     * Runs after binding so that the toggle buttons match the freeze and visibility values just
     * loaded.
     */
    @Override
    public void afterBindData( EventObject e) {
        showItemBar();
    }

    /**
     * The exact inverse of disableAll. It turns the toolbar back on, allows rows to be dragged,
     * switches the grid's orderAndFilter flag back to 0, and makes the listed columns sortable
     * again.
     */
    private void enableAll(){
        getView().setEnable(true, "advconap");
        Map<String, Object> ctl = new HashMap();
        ctl.put("dragEntryRow", true);
        ctl.put("orderAndFilter", 0);
        getView().updateControlMetadata("entryentity", ctl);
        // 开启各列排序
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.setColumnProperty("ffieldname", "sort", true);
        entryGrid.setColumnProperty("falign", "sort", true);
        entryGrid.setColumnProperty("fvisible", "sort", true);
        entryGrid.setColumnProperty("fentityname", "sort", true);
        entryGrid.setColumnProperty("ffixed", "sort", true);
        entryGrid.setColumnProperty("fisheader", "sort", true);
    }

    /**
     * Locks structural editing. Toolbar actions, row dragging and column sorting are all blocked,
     * so the row order, which becomes the saved seq, cannot change.
     */
    private void disableAll(){
        getView().setEnable(false, "advconap");
        Map<String, Object> ctl = new HashMap();
        ctl.put("dragEntryRow", false);
        ctl.put("orderAndFilter", 1);
        getView().updateControlMetadata("entryentity", ctl);
        // 关闭各列排序
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.setColumnProperty("ffieldname", "sort", false);
        entryGrid.setColumnProperty("falign", "sort", false);
        entryGrid.setColumnProperty("fvisible", "sort", false);
        entryGrid.setColumnProperty("fentityname", "sort", false);
        entryGrid.setColumnProperty("ffixed", "sort", false);
        entryGrid.setColumnProperty("fisheader", "sort", false);
    }

    /**
     * The "entityId" custom parameter is a form id; it is mapped through the form config to the id
     * of the entity type behind it.
     */
    private String getEntityId() {
        String entityId = (String) getView().getFormShowParameter().getCustomParams().get(ENTITYID);
        entityId = FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
        return entityId;
    }

    /**
     * 按钮条样式和位置显示
     */
    private void showItemBar() {
        // When any row is frozen only "unfreeze all" is offered, otherwise only "freeze all", so
        // exactly one of the pair is visible.
        if (isExistValueInCol(KEY_FREEZE, Boolean.TRUE)) {
            this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_ACTIVE);
            this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_FIXED);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_ACTIVE);
            this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_FIXED);
        }
        // 反向模式：有checked=true 表示全部取消；无checked=true 表示全部显示
        // 正向模式：有checked=false 表示全部取消；无checked=false 表示全部显示
        boolean hasChecked = isExistValueInCol(FVISIBLE, Boolean.TRUE);
        // Example in normal mode, where a ticked box means hidden: if any row is ticked, "show
        // all" is offered. In show mode that choice flips, because a ticked box means shown.
        boolean showAllShowBtn = isShowMode() ? !hasChecked : hasChecked;
        if (showAllShowBtn) {
            this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_SHOW);
            this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_HIDE);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_SHOW);
            this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_HIDE);
        }
    }

    /**
     * 检查单据体中指定列是否存在给定的值
     */
    private boolean isExistValueInCol(String key, Object valueList) {
        // Stops at the first match, using Objects.equals, so a row whose value is null never
        // matches Boolean.TRUE.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (Objects.equals(valueList, dynamicObject.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Keys are lower-cased with the English locale before the switch, so mixed-case item keys
        // still match the lower-case constants.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case KEY_BUTTON_ALL_HIDE:
                // 全部隐藏；showMode 决定勾选值的含义
                toggleButton(FVISIBLE, !isShowMode());
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_SHOW);
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_HIDE);
                break;
            case KEY_BUTTON_ALL_SHOW:
                // 全部显示；showMode 对称取反
                toggleButton(FVISIBLE, isShowMode());
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_SHOW);
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_HIDE);
                break;
            case KEY_BUTTON_ALL_FIXED:
                // 全部冻结
                this.getModel().beginInit();
                toggleButton(KEY_FREEZE, true);
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_ACTIVE);
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_FIXED);
                this.getModel().endInit();
                // 刷新并恢复选中行
                updateViewAndRecoverSelectRows();
                break;
            case KEY_BUTTON_ALL_ACTIVE:
                // 全部取消冻结
                this.getModel().beginInit();
                toggleButton(KEY_FREEZE, false);
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_ACTIVE);
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_FIXED);
                this.getModel().endInit();
                // 刷新并恢复选中行
                updateViewAndRecoverSelectRows();
                break;
            case KEY_BUTTON_ONLY_SHOW_HEADER:
                // Leaves flex dimension rows alone. Every other row is set visible if it is a
                // header field and hidden if it is not, with the checkbox value chosen by the
                // mode.
                DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryEntity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    String fclass = dynamicObject.getString("fclass");
                    if("kd.bos.list.ListFlexDimension".equals(fclass)){
                        continue;
                    }
                    // Casting a null fisheader to Boolean and unboxing it would throw, so every
                    // row is expected to carry this value.
                    if ((Boolean) dynamicObject.get("fisheader")) {
                        // 显示表头字段
                        dynamicObject.set(FVISIBLE, isShowMode());
                    } else {
                        dynamicObject.set(FVISIBLE, !isShowMode());
                    }
                }
                // The changes were made on the DynamicObjects directly rather than through
                // setValue, so the entry cache and view must be refreshed by hand.
                getModel().updateEntryCache(dynamicObjectCollection);
                this.getView().updateView("entryEntity");
                break;
            // Reordering is done by the grid's own move operations. Freeze consistency is then
            // kept in the afterMoveEntryUp/Down callbacks, so nothing happens here.
            case KEY_BUTTON_MOVE_UP:
            case KEY_BUTTON_MOVE_DOWN:
                break;
            case KEY_BUTTON_RESET:
                reset();
                break;
            case KEY_BUTTON_SET_BOTTOM:
                setButtom();
                break;
            case KEY_BUTTON_SET_TOP:
                setTop();
                break;
            default:
                break;
        }
        super.itemClick(evt);
    }

    /**
     * 重新加载列表，从描述里面获取原始列信息，重新覆盖界面。
     */
    private void reset() {
        // The ISRESET flag is what makes createListColumnsSetEntry load the factory columns. It is
        // cleared again at the end of initGridControl, but saveListColumnsSetting reads it before
        // that happens in a later request only if a reset happened, so the save clears the stored
        // setting.
        this.getPageCache().put(ISRESET, "true");
        this.getModel().beginInit();
        initGridControl();
        this.getModel().endInit();
        updateViewAndRecoverSelectRows();
    }

    /**
     * 设为最前
     */
    private void setTop() {
        // After the move, the entry operation's callback afterSetEntryTop runs, which applies the
        // same freeze fix-up as moving a row up.
        SetEntryTop setEntryTop = new SetEntryTop(ENTRYENTITY, this.getView());
        setEntryTop.invokeOperation();
    }

    /**
     * 设为最后
     */
    private void setButtom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom(ENTRYENTITY, this.getView());
        setEntryBottom.invokeOperation();
    }

    /**
     * 上移
     *
     * @param e
     */
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        // Keeps the frozen rows as one block at the top after a row moves up. It finds the last
        // row whose value at KEY_FREEZE_COL_INDEX is TRUE and freezes every row above it. Example:
        // flags [T,F,T,F] give lastIndex 2, so rows 0 to 2 become frozen.
        DynamicObjectCollection doc = getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (doc == null || doc.isEmpty()) {
            return;
        }
        int lastIndex = -1;
        for (int i = 0; i < doc.size(); i++) {
            DynamicObject obj = doc.get(i);
            if (Boolean.TRUE.equals(obj.get(KEY_FREEZE_COL_INDEX))) {
                lastIndex = i;
            }
        }
        // setValue is batched inside init mode so that the cascade in propertyChanged does not
        // fire for each row. Because init mode skips the UI refresh, the touched cells are
        // refreshed one by one afterwards.
        getModel().beginInit();
        for (int i = 0; i <= lastIndex; i++) {
            if (Boolean.FALSE.equals(getModel().getValue(KEY_FREEZE, i))) {
                getModel().setValue(KEY_FREEZE, true, i);
            }
        }
        getModel().endInit();
        for (int i = 0; i <= lastIndex; i++) {
            getView().updateView(KEY_FREEZE, i);
        }
    }


    /**
     * 下移
     *
     * @param e
     */
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        // The mirror of afterMoveEntryUp. Walking from the end, firstIndex ends on the lowest row
        // whose flag is FALSE, and every row after it is unfrozen. Example: [T,F,T,F] gives
        // firstIndex 1, so rows 2 and 3 become unfrozen.
        DynamicObjectCollection doc = getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (doc == null || doc.isEmpty()) {
            return;
        }
        int size = doc.size();
        // If no row is FALSE, firstIndex stays on the last row, so nothing is unfrozen and only
        // that row is refreshed.
        int firstIndex = size - 1;
        for (int i = size - 1; i >= 0; i--) {
            DynamicObject obj = doc.get(i);
            if (Boolean.FALSE.equals(obj.get(KEY_FREEZE_COL_INDEX))) {
                firstIndex = i;
            }
        }
        getModel().beginInit();
        for (int i = size - 1; i > firstIndex; i--) {
            if (Boolean.TRUE.equals(getModel().getValue(KEY_FREEZE, i))) {
                getModel().setValue(KEY_FREEZE, false, i);
            }
        }
        getModel().endInit();
        for (int i = size - 1; i >= firstIndex; i--) {
            getView().updateView(KEY_FREEZE, i);
        }
    }

    /**
     * Setting a row to the bottom is treated as a move down, so the same unfreeze rule applies.
     */
    public void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
        afterMoveEntryDown(e);
    }

    public void afterSetEntryTop(AfterMoveEntryEventArgs e) {
        afterMoveEntryUp(e);
    }

    /**
     * The global setting is the current user's setting stored under the key with no scheme id.
     * Blank or missing JSON gives an empty list, which the caller takes as a sign to fall back to
     * the factory columns.
     */
    private List<Map<String, Object>> getGlobeSchemeSetting() {
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), getSettingKey("", isLookup()));
        List<Map<String, Object>> listFieldsControlColumns;
        if (StringUtils.isNotBlank(setting)) {
            listFieldsControlColumns = SerializationUtils.fromJsonStringToList(setting, Map.class);
        } else {
            listFieldsControlColumns = new ArrayList<>(0);
        }
        return listFieldsControlColumns;
    }

    /**
     * 在开启 schemetipsnew（全局字段控制）之前，备份当前的列配置，
     * 以便关闭该开关时可以恢复到原始状态（包括临时修改和初始状态）。
     * 没有备份时，恢复将使用 FormShowParameter 中的列配置。
     */
    private void backupCurrentColumns() {
        // A failed or empty read leaves any earlier backup in place. restoreBackupColumns then
        // falls back to the show-parameter columns only when no backup exists at all.
        try {
            List<Map<String, Object>> currentColumns = getUserListColumnsSetting();
            if (currentColumns != null && !currentColumns.isEmpty()) {
                this.getPageCache().put(BACKUP_COLUMNS, SerializationUtils.toJsonString(currentColumns));
            }
            // 注意：如果 backup 结果为 null 或空列表，不覆写 PageCache 中已有的备份。
        } catch (Exception ex) {
            // 备份失败不阻塞开关切换，恢复时降级到 FormShowParameter
            log.warn("backupCurrentColumns failed, will fallback to FormShowParameter.listColumns on restore", ex);
        }
    }

    /**
     * Flattens the column tree into a map from listFieldKey to its isHeaderField and entityCaption
     * values, child items included. If a key appears twice, the entry visited later wins.
     */
    private void collectColumnsMeta(List<Map<String, Object>> columns, Map<String, Map<String, Object>> metaMap) {
        for (Map<String, Object> col : columns) {
            String key = col.get(LISTFIELDKEY) != null ? col.get(LISTFIELDKEY).toString() : null;
            if (key != null) {
                Map<String, Object> meta = new java.util.HashMap<String, Object>();
                meta.put("isHeaderField", col.get("isHeaderField"));
                meta.put("entityCaption", col.get("entityCaption"));
                metaMap.put(key, meta);
            }
            if (col.get("items") != null) {
                collectColumnsMeta((List<Map<String, Object>>) col.get("items"), metaMap);
            }
        }
    }

    /**
     * The backup is used only once. It is blanked as soon as it is read, so a second switch-off
     * without a new switch-on falls back to the show-parameter list, or to an empty list.
     */
    private List<Map<String, Object>> restoreBackupColumns() {
        String backup = this.getPageCache().get(BACKUP_COLUMNS);
        if (StringUtils.isNotBlank(backup)) {
            this.getPageCache().put(BACKUP_COLUMNS, "");
            List<Map<String, Object>> result = SerializationUtils.fromJsonStringToList(backup, Map.class);
            // 从 FormShowParameter.listColumns 补充 isHeaderField 和 entityCaption，
            // 这些字段在 getUserListColumnsSetting 的精简输出中缺失
            fillColumnsMeta(result);
            return result;
        }
        List<Map<String, Object>> listColumns = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("listColumns");
        return listColumns != null ? listColumns : new ArrayList<>(0);
    }

    /**
     * 从 FormShowParameter 的原始 listColumns 中补充 isHeaderField 和 entityCaption 字段。
     * 这些字段在 getUserListColumnsSetting() 的精简输出中不存在。
     */
    private void fillColumnsMeta(List<Map<String, Object>> columns) {
        // Nothing is filled if the show parameters carry no listColumns. In that case the rows
        // built later read isHeaderField from a column that may not have it.
        List<Map<String, Object>> originColumns = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("listColumns");
        if (originColumns == null || originColumns.isEmpty()) {
            return;
        }
        Map<String, Map<String, Object>> metaMap = new java.util.HashMap<String, Map<String, Object>>();
        collectColumnsMeta(originColumns, metaMap);
        if (metaMap.isEmpty()) {
            return;
        }
        fillColumnsMetaRecursive(columns, metaMap);
    }

    /**
     * Overwrites isHeaderField and entityCaption only for keys that exist in the original columns.
     * Other columns, and nested items at any depth, keep whatever they already had.
     */
    private void fillColumnsMetaRecursive(List<Map<String, Object>> columns, Map<String, Map<String, Object>> metaMap) {
        for (Map<String, Object> col : columns) {
            String key = col.get(LISTFIELDKEY) != null ? col.get(LISTFIELDKEY).toString() : null;
            if (key != null && metaMap.containsKey(key)) {
                Map<String, Object> meta = metaMap.get(key);
                col.put("isHeaderField", meta.get("isHeaderField"));
                col.put("entityCaption", meta.get("entityCaption"));
            }
            if (col.get("items") != null) {
                fillColumnsMetaRecursive((List<Map<String, Object>>) col.get("items"), metaMap);
            }
        }
    }

    /**
     * Only the first entry of the change set is read, so this handler deals with one changed row
     * at a time.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        if ("schemetipsnew".equals(e.getProperty().getName())) {
            // Ignored during afterCreateNewData, where the toggle is only set to match the stored
            // state and must not replace the grid.
            if ("true".equals(this.getPageCache().get(IS_INITIALIZING))) {
                return;
            }
            // Switching to "1" (follow global): the current grid is saved first so that it can be
            // brought back. The global columns are then loaded, or the factory columns with their
            // default split if there is no global setting, and the grid is locked.
            if ("1".equals(changeData.getNewValue())) {
                // 开启前备份当前列配置
                backupCurrentColumns();
                // 加载全局方案的列设置
                List<Map<String, Object>> columnsSetting = getGlobeSchemeSetting();
                if (!columnsSetting.isEmpty()){
                    // 全局配置缺失 isHeaderField/entityCaption 字段，需要从 FormShowParameter.listColumns 补充
                    fillColumnsMeta(columnsSetting);
                } else {
                    // The factory list has no per-user splits, so setFlexSplit strips the child
                    // items of flex columns that are not split by default before the grid is
                    // built.
                    columnsSetting = getFactorySetColumns();
                    setFlexSplit(columnsSetting);
                }
                createListColumnsSetEntry(EntityMetadataCache.getDataEntityType(this.getEntityId()), columnsSetting);
                disableAll();
            } else  {
                // Switching back: editing is unlocked and the grid is rebuilt from the backup.
                // With no backup, it is rebuilt from the columns that were passed in when the
                // dialog opened.
                enableAll();
                // 恢复到备份的列配置（之前的状态：修改的或初始的）
                List<Map<String, Object>> restoredColumns = restoreBackupColumns();
                createListColumnsSetEntry(EntityMetadataCache.getDataEntityType(this.getEntityId()), restoredColumns);
            }
        }
        // Changes on the header, such as the toggle above, stop here. Only edits to a row of
        // entryentity go on to the freeze and visibility rules.
        if (!KEY_ENTRYENTITY.equals(changeData.getDataEntity().getDataEntityType().getName())) {
            return;
        }
        if (KEY_FREEZE.equals(e.getProperty().getName())) {
            // Freezing row k also freezes every row above it. Unfreezing row k also unfreezes
            // every row below it. Either way the frozen rows stay a leading block, which
            // getUserListColumnsSetting requires.
            Boolean newValue = (Boolean) changeData.getNewValue();
            // 加上批量编辑，不刷新界面
            getModel().beginInit();
            int curIdx = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
            // 当前列冻结或取消冻结，需要连同之前/之后的列冻结或取消冻结
            if (newValue){
                for (int i = curIdx - 1; i >= 0; i--) {
                    getModel().setValue(KEY_FREEZE, newValue, i);
                }
            } else {
                for (int i = curIdx + 1; i < getModel().getEntryRowCount(KEY_ENTRYENTITY); i++) {
                    getModel().setValue(KEY_FREEZE, newValue, i);
                }
            }
            // 如果是父节点，则子节点也冻结或取消冻结
            List<Integer> subRowIdx = getSubRowIdx(changeData, changeData.getDataEntity().getLong("id"), null);
            // getSubRowIdx returns the 1-based seq of every descendant of the changed row, so it
            // has to be shifted down by one. Example: a child with seq 5 is written at row index
            // 4.
            for (Integer rowIdx : subRowIdx) {
                getModel().setValue(KEY_FREEZE, newValue, rowIdx - 1);
            }
            getModel().endInit();
            // 刷新并恢复选中行
            updateViewAndRecoverSelectRows();
            return;
        } else {
            // For flex columns and their dimensions, the change is undone if it would push the
            // number of visible dimensions under the same flex column above its limit.
            String fclass = changeData.getDataEntity().getString("fclass");
            if (FVISIBLE.equals(e.getProperty().getName()) && ("kd.bos.list.ListFlexDimension".equals(fclass) || "kd.bos.list.FlexListColumn".equals(fclass))) {
                // 如果是弹性字段或者维度，则判断字段是否超出可选范围
                DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
                // 获取已显示的维度行
                List<Integer> subRowIdx = getSubRowIdxByPid(dynamicObjectCollection, "kd.bos.list.ListFlexDimension".equals(fclass) ?  changeData.getDataEntity().getLong("pid") :  changeData.getDataEntity().getLong("id"), t -> isShowMode() == (t.getBoolean(FVISIBLE)));
                // A dimension row is counted under its parent, found through pid, and a flex
                // column row is counted under its own id. Only descendants that are visible under
                // the current mode are counted.
                int maxShow = getMaxShow(changeData.getDataEntity(), dynamicObjectCollection);
                // Example: with a limit of 20, making a 21st dimension visible sets the checkbox
                // on the current row back to its old value and shows the limit tip naming the flex
                // column.
                if (subRowIdx.size() > maxShow) {
                    // 超过了最大字段
                    getModel().setValue(FVISIBLE, changeData.getOldValue(), getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY));
                    showFlexExtendMaxTips(getParentName(changeData.getDataEntity(), dynamicObjectCollection), maxShow);
                    return;
                }
            }
            // 根据显示模式判断本次变更是否隐藏了该列，并切换全部显示/全部隐藏按钮
            // 隐藏当前列时，同时取消其冻结
            boolean shouldHideFreeze = isShowMode() ? !Boolean.TRUE.equals(changeData.getNewValue()) : Boolean.TRUE.equals(changeData.getNewValue());
            // The button pair is worked out again from the whole grid after this change, using the
            // same mode rule as showItemBar.
            boolean hasCheckedAfterChange = isExistValueInCol(FVISIBLE, Boolean.TRUE);
            boolean showAllShowBtn2 = isShowMode() ? !hasCheckedAfterChange : hasCheckedAfterChange;
            if (showAllShowBtn2) {
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_SHOW);
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_HIDE);
                // A column that has just been hidden is also unfrozen. This happens only on the
                // branch where "show all" is offered, and the current row index is used as the
                // changed row.
                if (shouldHideFreeze) {
                    int curIdx = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
                    getModel().setValue(KEY_FREEZE, false, curIdx);
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_SHOW);
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_HIDE);
            }

        }
    }

    /**
     * The limit defaults to 20 and is keyed by the flex column's field key. For a dimension, the
     * parent's field key is looked up through pid. The value is the "flexMaxShow_<key>" page-cache
     * entry that createEntryRow writes from the factory setting.
     */
    private int getMaxShow(DynamicObject currentObject, DynamicObjectCollection dynamicObjectCollection) {
        String maxShowColumnKey = currentObject.getString("ffieldkey");
        Long pid = currentObject.getLong("pid");
        int maxShow = 20;
        if (pid != 0L) {
            for (DynamicObject sDynamicObject : dynamicObjectCollection) {
                if (pid.equals(sDynamicObject.getLong("id"))) {
                    maxShowColumnKey = sDynamicObject.getString("ffieldkey");
                }
            }
        }
        String maxShowStr = this.getPageCache().get("flexMaxShow_"+maxShowColumnKey);
        if (maxShowStr != null) {
            maxShow = Integer.parseInt(maxShowStr);
        }
        return maxShow;
    }

    /**
     * Gives the caption of the parent flex column for the tip, or the row's own caption when it
     * has no parent (pid 0).
     */
    private String getParentName(DynamicObject currentObject, DynamicObjectCollection dynamicObjectCollection) {
        Long pid = currentObject.getLong("pid");
        String parentName = currentObject.getString("ffieldname");
        if (pid != 0L) {
            for (DynamicObject sDynamicObject : dynamicObjectCollection) {
                if (pid.equals(sDynamicObject.getLong("id"))) {
                    parentName = sDynamicObject.getString("ffieldname");
                }
            }
        }
        return parentName;
    }

    /**
     * The tip text comes from a localised template: %1$s is the flex column's caption and %2$s is
     * the limit.
     */
    private void showFlexExtendMaxTips(String name, int maxShow) {
        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s最多拆分显示%2$s列。", "ListFieldsControlPlugin_1", "bos-form-business", new Object[0]), name, maxShow));
    }

    /**
     * changeData is not used. The lookup always runs over the whole current entryentity
     * collection.
     */
    @NotNull
    private List<Integer> getSubRowIdx(ChangeData changeData, Long id, Function<DynamicObject, Boolean> function) {
        // 批量更新子节点
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        return getSubRowIdxByPid(dynamicObjectCollection, id, function);
    }

    /**
     * 递归查询所有子项
     */
    private List<Integer> getSubRowIdxByPid(DynamicObjectCollection dynamicObjectCollection, Long pid, Function<DynamicObject, Boolean> function) {
        // A depth-first walk down the tree. Each matching child's seq is added, followed by its
        // own subtree. A child the filter rejects also cuts off its whole subtree. A pid of 0 (no
        // parent) always gives an empty list.
        List<Integer> subRowIdx = new ArrayList<>();
        if (pid != 0L) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Long parentId = (Long) dynamicObject.get("pid");
                if (pid.equals(parentId) && (function == null || (function != null && function.apply(dynamicObject)))) {
                    subRowIdx.add((Integer) dynamicObject.get("seq"));
                    List<Integer> subSubRowIdx = getSubRowIdxByPid(dynamicObjectCollection, (Long) dynamicObject.get("id"), function);
                    subRowIdx.addAll(subSubRowIdx);
                }
            }
        }
        return subRowIdx;
    }

    /**
     * Sets one boolean field on every row in one pass, then refreshes the grid once. Flex
     * dimensions are counted per parent pid so that a "show all" never makes more visible than
     * getMaxShow allows for that flex column.
     */
    private void toggleButton(String fieldName, boolean isOpen) {
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(ENTRYENTITY);
        Map<Integer, Integer> flexVisbileCountMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String fclass = dynamicObject.getString("fclass");
            // 按弹性字段统计维度数量，对超出最大显示数的维度进行限制并弹出提示
            if ("kd.bos.list.ListFlexDimension".equals(fclass)) {
                // Counts every dimension seen so far under this pid, visible or not. The cap below
                // is therefore on position within the parent, not on how many are already shown.
                int pid = dynamicObject.getInt("pid");
                if (flexVisbileCountMap.get(pid) == null) {
                    flexVisbileCountMap.put(pid, 1);
                } else {
                    Integer pidCount = flexVisbileCountMap.get(pid);
                    flexVisbileCountMap.put(pid, ++pidCount);
                }
                int maxShow = getMaxShow(dynamicObject, dynamicObjectCollection);
                // 设置为显示时，超过最大显示数的维度保持隐藏
                if (isOpen == isShowMode() && FVISIBLE.equals(fieldName)) {
                    if (flexVisbileCountMap.get(pid) > maxShow) {
                        // Example with a limit of 3 and 5 dimensions: dimensions 4 and 5 keep the
                        // opposite value, which means hidden, and the tip shows once, at dimension
                        // 4.
                        if (flexVisbileCountMap.get(pid).intValue() == maxShow + 1) {
                            // 第一次超出限制时只提示一次
                            showFlexExtendMaxTips(getParentName(dynamicObject, dynamicObjectCollection), maxShow);
                        }
                        dynamicObject.set(fieldName, !isOpen);
                        continue;
                    }
                }
            }
            dynamicObject.set(fieldName, isOpen);
        }
        // The DynamicObjects were changed directly, so the entry cache has to be refreshed before
        // the view.
        getModel().updateEntryCache(dynamicObjectCollection);
        this.getView().updateView(ENTRYENTITY);
    }

    private void updateViewAndRecoverSelectRows(){
        // The selection is read before updateView and then applied again, using the first selected
        // row as the focused one.
        EntryGrid grid = (EntryGrid) getView().getControl(ENTRYENTITY);
        //获取选中行
        int []selectRows = grid.getSelectRows();
        getView().updateView(ENTRYENTITY);
        if(selectRows !=null && selectRows.length>0){
            grid.selectRows(selectRows, selectRows[0]);
        }

    }

    /**
     * Read from the "isList" custom parameter; a missing value counts as false. Together with
     * isLookup, it decides how setVisible encodes the "visible" bits.
     */
    private boolean isList() {
        return this.getView().getFormShowParameter().getCustomParams().get("isList") == null ? false
                : Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParams().get("isList").toString());
    }

    /**
     * Returns an empty map without saving in two cases: the scheme has been deleted, or another
     * user's shared or fixed scheme is open. In both cases the caller gets no "listFieldControl"
     * entry.
     */
    @Override
    public Map<String, Object> saveListColumnsSetting(String schemeId) {
        Map<String, Object> listConfig = new HashMap<>();
        if (StringUtils.isNotBlank(schemeId)) {
            SchemeQuery schemeQuery = new SchemeQuery();
            FilterScheme scheme = schemeQuery.getScheme(schemeId);
            if (scheme == null) {
                // 方案已经被删除，不能保存方案了。
                return listConfig;
            }
            if ((scheme.isShare() || scheme.isFixed()) && RequestContext.get().getCurrUserId() != scheme.getUserId()) {
                return listConfig;
            }
        }
        // After a reset, or while the scheme follows the global setting, the user's stored setting
        // for this key is deleted instead of written. The scheme then falls back to defaults or to
        // the global columns.
        if("true".equals(this.getPageCache().get(ISRESET)) || "1".equals(this.getModel().getValue("schemetipsnew"))) {
            // 重置
            UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), getSettingKey(schemeId, isLookup()));
        } else {
            //保存字段设置
            List<Map<String, Object>> saveUserListColumnsSetting = saveUserListColumnsSetting(schemeId);
            listConfig.put("listFieldControl", saveUserListColumnsSetting);
        }
        return listConfig;
    }

    /**
     * An empty column list deletes the stored setting rather than saving "[]". The list is
     * returned either way, and saveListColumnsSetting passes it on to its caller.
     */
    private List<Map<String, Object>> saveUserListColumnsSetting(String schemeId) {
        List<Map<String, Object>> listColumns = getUserListColumnsSetting();

        String listFieldsControlKey = getSettingKey(schemeId, isLookup());
        if (listColumns.isEmpty()) {
            UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), listFieldsControlKey);
        } else {
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), listFieldsControlKey,
                    SerializationUtils.toJsonString(listColumns));
        }
        return listColumns;
    }

    /**
     * Turns the grid rows into nested column maps, with seq numbered from 1 in row order. It
     * throws KDBizException if a frozen row comes after an unfrozen one. Example: freeze flags
     * [T,T,F,T] throw at the fourth row. dataChanged and backupCurrentColumns catch that
     * exception.
     */
    public List<Map<String, Object>> getUserListColumnsSetting() {

        List<Map<String, Object>> listColumns = new ArrayList<>();
        boolean isLookup = isLookup();
        boolean isList = isList();

        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(ENTRYENTITY);
        Map<Integer, Map<String, Object>> columnMap = new HashMap<>(dynamicObjectCollection.size());
        int i = 0;
        boolean isPreFixed = true;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (Boolean.TRUE.equals(dynamicObject.get("ffixed"))) {
                if (!isPreFixed) {
                    throw new KDBizException(ResManager.loadKDString("冻结列需要在非冻结列之前。", "ListColumnSettingPlugin_0", "bos-form-business", new Object[0]));
                }
            } else {
                // isPreFixed becomes false at the first unfrozen row and, in this branch, can
                // never become true again.
                isPreFixed = dynamicObject.getBoolean("ffixed");
            }
            addListColumn(listColumns, isLookup, isList, ++i, dynamicObject, columnMap, dynamicObjectCollection);
        }
        return listColumns;
    }

    /**
     * 生成用户配置键：非参照且有方案时追加方案id
     */
    private String getSettingKey(String schemeId, boolean isLookup) {
        // Example: with a ListFieldsControlKey of "K" and scheme "S", a normal list uses "K.S",
        // while a lookup, or a call with no scheme, uses "K" on its own.
        String listFieldsControlKey = getListFieldsControlKey();
        if (StringUtils.isNotBlank(schemeId) && !isLookup) {
            listFieldsControlKey += "." + schemeId;
        }
        return listFieldsControlKey;
    }

    /**
     * Read from the "isLookup" custom parameter; a missing value counts as false. This also
     * decides whether the scheme id is added to the settings key.
     */
    private boolean isLookup() {
        return this.getView().getFormShowParameter().getCustomParams().get(ISLOOKUP) == null ? false
                : Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParams().get(ISLOOKUP).toString());
    }

    /**
     * columnMap maps each row id to the map built for it, so that child rows can be attached to
     * their parent's "items" list. Rows with pid 0 go into the top-level list.
     */
    private void addListColumn(List<Map<String, Object>> listColumns, boolean isLookup, boolean isList, int i, DynamicObject dynamicObject, Map<Integer, Map<String, Object>> columnMap,DynamicObjectCollection dynamicObjectCollection) {
        Map<String, Object> listColumn = new HashMap();
        listColumn.put("class", dynamicObject.get("fclass").toString());
        listColumn.put("caption", dynamicObject.getString("ffieldname"));
        listColumn.put(LISTFIELDKEY, dynamicObject.get("ffieldkey").toString());
        listColumn.put("textAlign",
                StringUtils.isNotBlank(dynamicObject.get("falign")) ? dynamicObject.get("falign").toString()
                        : "default");
        // A width of "0" is saved as an empty string.
        if (!Objects.equals(dynamicObject.getString(FWIDTH), "0")) {
            listColumn.put(WIDTH, dynamicObject.getString(FWIDTH));
        } else {
            listColumn.put(WIDTH, "");
        }
        // 获取"显示"checkbox的勾选状态
        boolean fvisibleChecked = Boolean.parseBoolean(dynamicObject.get(FVISIBLE).toString());
        // 正向模式：勾选表示隐藏；反向模式：勾选表示显示
        boolean isHide = isShowMode() ? !fvisibleChecked : fvisibleChecked;
        // The checkbox is turned back into a hide flag using the mode. In normal mode a ticked box
        // means hidden; in show mode it means shown.
        setVisible(isLookup, isList, dynamicObject, listColumn, isHide);
        listColumn.put("fixed", Boolean.valueOf(dynamicObject.get("ffixed").toString()));
        listColumn.put("seq", i);
        // 从缓存中恢复弹性字段动态映射的 dataIndex
        String dataIndexCacheKey = "fdataindex_" + dynamicObject.get("ffieldkey").toString() + "_" + dynamicObject.getString("ffieldname");
        // Restores the dataIndex that createEntryRow recorded for this field and caption, so that
        // split flex columns keep their mapping when saved.
        String cachedDataIndex = getFlexSplitColumnCache().get(dataIndexCacheKey);
        if (StringUtils.isNotBlank(cachedDataIndex)) {
            listColumn.put("dataIndex", cachedDataIndex);
        }
        columnMap.put(dynamicObject.getInt("id"), listColumn);
        String flexset = this.getPageCache().get("flexset_" + dynamicObject.get("ffieldkey").toString());
        // 如果存在pid，查找pid，加入items属性中，如果不存在就在当前列表中添加。
        int pid = dynamicObject.getInt("pid");
        if (pid != 0) {
            Map<String, Object> pColumn = columnMap.get(pid);
            // 父列尚未加入时，先加入父列
            if (pColumn == null) {
                for (DynamicObject parentDynamicObject : dynamicObjectCollection) {
                    if (pid == parentDynamicObject.getInt("id")) {
                        // 递归添加pid进去
                        addListColumn(listColumns, isLookup, isList, i+1, parentDynamicObject, columnMap, dynamicObjectCollection);
                        break;
                    }
                }
            }
            pColumn = columnMap.get(pid);
            if (pColumn != null) {
                List<Map<String, Object>> childistColumns = (List<Map<String, Object>>) pColumn.get("items");
                if (childistColumns == null) {
                    childistColumns = new ArrayList<>(10);
                    pColumn.put("items", childistColumns);
                }
                childistColumns.add(listColumn);
            }
        } else {
            // A top-level flex column that is merged ("0") takes back the "items" of the matching
            // column in the show-parameter list. Its own child rows were not created, and this
            // keeps that structure in the saved setting.
            if ("0".equals(flexset)) {
                // 未拆分时沿用原始列配置中的子项
                List<Map<String, Object>> lastListColumns = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParams().get("listColumns");
                if (lastListColumns != null) {
                    String ffieldkey = dynamicObject.get("ffieldkey").toString();
                    for (Map<String, Object> lastListColumn : lastListColumns) {
                        Object fieldKeyValue = lastListColumn.get(LISTFIELDKEY);
                        if (fieldKeyValue != null) {
                            if (ffieldkey.equals(fieldKeyValue.toString())) {
                                listColumn.put("items", lastListColumn.get("items"));
                                break;
                            }
                        }
                    }
                }
            }
            listColumns.add(listColumn);
        }
        // The split flag and expandBaseProp are stored on the column, so that the next load of
        // this setting in createEntryRow restores them.
        if (flexset != null) {
            listColumn.put("flexset", flexset);
        }
        String expandBaseProp = getFlexSplitColumnCache().get("expandbaseprop_" + dynamicObject.get("ffieldkey").toString());
        if (expandBaseProp != null) {
            listColumn.put("expandBaseProp", Boolean.parseBoolean(expandBaseProp));
        }
    }

    /**
     * Outside a list, "visible" is 0 when hidden and 63 when shown. In a list, a non-zero vi also
     * gets bit 3 (8) set. Example: a non-lookup row with stored value 11 gives 11 when shown and
     * 10 when hidden.
     */
    private void setVisible(boolean isLookup, boolean isList, DynamicObject dynamicObject,
                            Map<String, Object> listColumn, boolean isHide) {
        if (isList) {
            if (isLookup) {
                int vi = getLookUpVi(dynamicObject, isHide);
                listColumn.put("visible", (vi == 0 ? 0 : 1 << 3) | vi);
            } else {
                int vi = getNotLookUpVi(dynamicObject, isHide);
                listColumn.put("visible", (vi == 0 ? 0 : 1 << 3) | vi);
            }
        } else {
            listColumn.put("visible", isHide ? 0 : 63);
        }
    }

    /**
     * Keeps bit 1 of the stored fvisiblevalue and sets bit 0 only when the column is shown.
     * Example: stored 9, hidden, gives 0, so setVisible writes 0.
     */
    private int getNotLookUpVi(DynamicObject dynamicObject, boolean isHide) {
        return 1 << 1 & Integer.parseInt(dynamicObject.get(FVISIBLEVALUE).toString())
                | (isHide ? 0 : (1 << 0));
    }

    /**
     * Shifts and & bind tighter than |, so the result is (2 if shown) | (bit 0 of the stored
     * fvisiblevalue). Example: stored 11, shown, gives 3, which setVisible turns into 11.
     */
    private int getLookUpVi(DynamicObject dynamicObject, boolean isHide) {
        return 1 << 1 & (isHide ? 0 : (1 << 1)) | (1 << 0)
                & Integer.parseInt(dynamicObject.get(FVISIBLEVALUE).toString());
    }

    /**
     * Unlike the other parameter readers, this one has no null guard, so a missing
     * ListFieldsControlKey custom parameter throws.
     */
    private String getListFieldsControlKey() {
        return this.getView().getFormShowParameter().getCustomParams().get("ListFieldsControlKey").toString();
    }

    /**
     * A missing schemeId gives an empty string, which the callers treat as "no scheme" through
     * their isBlank/isNotBlank checks.
     */
    private String getSchemeId() {
        return this.getView().getFormShowParameter().getCustomParams().get("schemeId") != null
                ? this.getView().getFormShowParameter().getCustomParams().get("schemeId").toString() : "";
    }

    /**
     * Needs the "isCopy" custom parameter to be a Boolean when present; any other type makes the
     * cast fail.
     */
    private boolean isCopy() {
        return this.getView().getFormShowParameter().getCustomParams().get("isCopy") != null
                && (boolean) this.getView().getFormShowParameter().getCustomParams().get("isCopy");
    }

    /**
     * A depth-first search of the factory columns by listFieldKey. It does not look inside the
     * items of flex columns, so a dimension is never returned as a match.
     */
    private Map<String, Object> getFactorySetColumn(List<Map<String, Object>> factorySetColumns, String listColumnName) {
        for (Map<String, Object> factorySetColumn : factorySetColumns) {
            String factoryFieldName = (String) factorySetColumn.get("listFieldKey");
            if (factoryFieldName.equals(listColumnName)) {
                return factorySetColumn;
            }
            if (factorySetColumn.get("items") != null && !"kd.bos.list.FlexListColumn".equals(factorySetColumn.get("class"))) {
                Map<String, Object> items = getFactorySetColumn((List) factorySetColumn.get("items"), listColumnName);
                if (items != null) {
                    return items;
                }
            }
        }
        return null;
    }

    /**
     * Fills the row at rowIndex from one column map. For a flex column it also decides which
     * dimension rows to add and caps how many of them show. Child rows are inserted with
     * insertEntryRow and built recursively. The return value is the number of rows created,
     * counting this one and all its descendants, or 0 when the column is left out.
     */
    private int createEntryRow(MainEntityType mainEntityType, List<String> productFilterFields,
                                final Map<String, Object> listColumn, boolean isList, boolean isLookup, int rowIndex) {
        // Only the part before the first dot is compared with the product filter. Example:
        // "org.name" is checked as "org".
        String listColumnName = String.valueOf(listColumn.get(LISTFIELDKEY));
        String fieldKey = listColumnName.split("\\.")[0];
        if ((!productFilterFields.isEmpty()) && productFilterFields.contains(fieldKey)) {
            return 0;
        }
        FilterField filterField = FilterField.create(mainEntityType, listColumnName);
        if (filterField != null) {
            if (SingleOrgContextHelper.isNeedHideOrg(filterField)) {
                return 0;
            }
        }
        getModel().setValue("ffieldkey", listColumnName, rowIndex);
        getModel().setValue("ffieldname",
                listColumn.get("caption") != null ? listColumn.get("caption").toString() : "", rowIndex);
        // 记录弹性字段可能存在的dataIndex，在保存时重新设置回去。
        if (listColumn.get("dataIndex") != null) {
            String cacheKey = "fdataindex_" + listColumnName + "_" + (listColumn.get("caption") != null ? listColumn.get("caption").toString() : "");
            getFlexSplitColumnCache().put(cacheKey, listColumn.get("dataIndex").toString());
        }
        getModel().setValue(FWIDTH, listColumn.get(WIDTH) != null ? listColumn.get(WIDTH).toString() : "", rowIndex);
        getModel().setValue("falign", listColumn.get("textAlign"), rowIndex);
        // The raw "visible" bits are stored in fvisiblevalue, where getNotLookUpVi and getLookUpVi
        // read them back when saving.
        getModel().setValue(FVISIBLEVALUE, listColumn.get(VISIBLE), rowIndex);
        // 将列的visible语义转换为"显示"checkbox语义，供UI显示使用
        boolean isVisible = isListColumnVisible(listColumn, isList, isLookup);
        // 正向模式：fvisible=checked=isHideUi=!isVisible；反向模式：fvisible=checked=isVisible
        getModel().setValue(FVISIBLE, isShowMode() ? (isVisible ? 1 : 0) : (isVisible ? 0 : 1), rowIndex);

        // Example: a visible column is written as 1 in show mode and as 0 in normal mode, so the
        // tick always means what the header says.
        getModel().setValue("ffixed", listColumn.get("fixed"), rowIndex);
        Object listColumnClass = listColumn.get("class");
        getModel().setValue("fclass", listColumnClass, rowIndex);
        getModel().setValue("fisheader", listColumn.get("isHeaderField"), rowIndex);
        getModel().setValue("fentityname",
                Boolean.parseBoolean(listColumn.get("isHeaderField").toString())
                        ? ResManager.loadKDString("表头", "ListFieldsControlPlugin_0", "bos-form-business", new Object[0])
                        : listColumn.get("entityCaption"),
                rowIndex);
        List<Map<String, Object>> items = (List<Map<String, Object>>) listColumn.get("items");
        Object flexset = listColumn.get("flexset");

        // Limit on visible dimensions and a list of allowed dimensions, both taken from the
        // factory definition of this flex column. By default there is no whitelist and the limit
        // is 20.
        int flexMaxShow = 20;
        List<String> showDimissions = new ArrayList<>(10);
        boolean isFactorySet = false;
        if ("kd.bos.list.FlexListColumn".equals(listColumnClass)) {
            // 存在拆分设置时，需要显示弹性字段的拆分操作列
            if (flexset != null) {
                isNeedExpandFlex = true;
            }
            String cachedflexset = this.getPageCache().get("flexset_" + listColumnName);
            Map<String, Object> factorySetColumn = getFactorySetColumn(getFactorySetColumns(), listColumnName);
            if (factorySetColumn != null) {
                showDimissions = (List<String>) factorySetColumn.get("showDimissions");
            }
            if (factorySetColumn != null && factorySetColumn.get("flexMaxShow") != null) {
                // 最大展示字段数
                flexMaxShow = Integer.parseInt(factorySetColumn.get("flexMaxShow").toString());
                // Caches the factory limit so that getMaxShow, which has no access to the factory
                // list, uses the same number when checking later edits.
                this.getPageCache().put("flexMaxShow_"+listColumnName, factorySetColumn.get("flexMaxShow").toString());
            }
            // If the column is cached as split but has no saved children, the factory children are
            // used and isFactorySet is marked. If it has children but is merged, either from the
            // cache or, with nothing cached, from its own flexset "0", those children are dropped.
            if (items == null && "1".equals(cachedflexset)) {
                // 拆分配置，需要获取原配置的items。
                if (factorySetColumn != null) {
                    isFactorySet = true;
                    items = (List<Map<String, Object>>) factorySetColumn.get("items");
                }
            } else if (items != null && ("0".equals(cachedflexset) || (!"1".equals(cachedflexset) && flexset != null && "0".equals(flexset.toString())))) {
                // 说明弹性没拆分，不需要往items填充。
                items = null;
            }
            // The column's own flexset seeds the cache only the first time. After that, the value
            // from afterDoOperation and setFlexSplit wins.
            if (cachedflexset == null && flexset != null) {
                this.getPageCache().put("flexset_" + listColumnName, flexset.toString());
            }
            Object expandBaseProp = listColumn.get("expandBaseProp");
            if (expandBaseProp != null) {
                getFlexSplitColumnCache().put("expandbaseprop_" + listColumnName, expandBaseProp.toString());
            }
        }
        // Starts at 1 to count this row. Each child call adds the size of its own subtree.
        int batchCount = 1;
        if (items != null) {
            int maxShowIndex = 0;
            // The count of dimensions that are visible to begin with, worked out before any row is
            // built. It decides whether the limit tip is needed at all.
            int visibleCount = getVisibleCount(isList, isLookup, listColumnClass, items, showDimissions);

            for (Map<String, Object> item : items) {
                if ("kd.bos.list.FlexListColumn".equals(listColumnClass)) {
                    // Dimensions outside a non-empty whitelist are skipped without creating a row.
                    if (showDimissions == null || showDimissions.isEmpty() || showDimissions.contains(String.valueOf(item.get(LISTFIELDKEY)))) {
                        // insertEntryRow at rowIndex returns the index of the new child row, and
                        // that index is passed on as the row to fill.
                        int i = getModel().insertEntryRow(ENTRYENTITY, rowIndex);
                        batchCount += createEntryRow(mainEntityType, productFilterFields, item, isList, isLookup,
                                i);
                        // 如果超过限制，进行提示并隐藏。
                        boolean visible = Boolean.parseBoolean(getModel().getValue(FVISIBLE, i).toString());
                        // Each built dimension row is classed from its stored checkbox value and
                        // the mode. maxShowIndex counts the rows in that class, up to flexMaxShow.
                        visible = isShowMode() == visible;
                        if (visible) {
                            if (++maxShowIndex >= flexMaxShow) {
                                // Example: with a limit of 20 and 25 counted, the tip shows on the
                                // 20th and rows 21 to 25 are switched to the other checkbox value.
                                if (maxShowIndex == flexMaxShow && visibleCount > flexMaxShow) {
                                    showFlexExtendMaxTips(getModel().getValue("ffieldname", rowIndex).toString(), flexMaxShow);
                                } else if (maxShowIndex > flexMaxShow) {
                                    // 超过了限制
                                    getModel().setValue(FVISIBLE, isShowMode() ? 0 : 1, i);
                                }
                            }
                        } else if (isFactorySet && maxShowIndex < flexMaxShow){
                            // When the children come from the factory list, rows outside the
                            // counted class are switched over until the limit is reached.
                            maxShowIndex++;
                            getModel().setValue(FVISIBLE, isShowMode() ? 1 : 0, i);
                        }
                        continue;
                    }
                    continue;
                }
                // Children of other columns are inserted and built recursively with no limit.
                batchCount += createEntryRow(mainEntityType, productFilterFields, item, isList, isLookup,
                        getModel().insertEntryRow(ENTRYENTITY, rowIndex));
            }
        }
        return batchCount;
    }

    /**
     * Counts only the children of a flex column that pass the whitelist and whose "visible" bits
     * mean shown in this list/lookup context. For any other class it returns 0.
     */
    private static int getVisibleCount(boolean isList, boolean isLookup, Object listColumnClass, List<Map<String, Object>> items, List<String> showDimissions) {
        int visibleCount = 0;
        for (Map<String, Object> item : items) {
            if ("kd.bos.list.FlexListColumn".equals(listColumnClass) && (showDimissions == null || showDimissions.isEmpty() || showDimissions.contains(String.valueOf(item.get(LISTFIELDKEY))))) {
                if (isListColumnVisible(item, isList, isLookup)) {
                    ++visibleCount;
                }
            }
        }
        return visibleCount;
    }

    /**
     * 判断列表列是否可显示
     *
     * @param listColumn 列配置
     * @param isList 是否列表
     * @param isLookup 是否参照
     */
    private static boolean isListColumnVisible(final Map<String, Object> listColumn, boolean isList, boolean isLookup) {
        // A missing or non-numeric "visible" value throws here, so every column map must carry
        // one.
        int visibleValue = Integer.parseInt(listColumn.get("visible").toString());
        return ViewCommonUtil.getListColumnVisible(isList, isLookup, visibleValue);
    }


    /**
     * In right-to-left languages the alignment column is hidden. The grid is rebuilt, clearing
     * ISRESET afterwards, so that a reset affects only that one build.
     */
    private void initGridControl() {
        String lang = RequestContext.get().getLang().toString();
        IInteService service = (IInteService) ServiceFactory.getService(IInteService.class);
        String direction = service.queryDirectionByLang(lang);
        if ("rtl".equals(direction)) {
            this.getView().setVisible(false, "falign");
        }
        createListColumnsSetEntry(EntityMetadataCache.getDataEntityType(this.getEntityId()));
        // 加载完成后清除重置标记
        this.getPageCache().put(ISRESET, "false");
        Object isformlistfieldscontrol = this.getView().getFormShowParameter().getCustomParam("isformlistfieldscontrol");
        String schemeId = getSchemeId();
        // Without a scheme, the form list-field-control case has nothing to follow globally, so
        // the toggle is hidden.
        if (StringUtils.isBlank(schemeId) && isformlistfieldscontrol != null
                && Boolean.parseBoolean(isformlistfieldscontrol.toString())) {
            this.getView().setVisible(false, "schemetipsnew");
        }
    }

    /**
     *  创建显示树结构的entry
     */
    private void createListColumnsSetEntry(MainEntityType mainEntityType) {
        // Builds the grid from the columns the caller passed in when the dialog was opened.
        List<Map<String, Object>> listColumns = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("listColumns");
        createListColumnsSetEntry(mainEntityType, listColumns);
    }

    /**
     * Any reset replaces the given list with the factory columns. All existing rows are deleted,
     * and the top-level rows are created in one batch, sized by getBatchSize. createEntryRow then
     * fills each row and inserts its children, and rowindex moves forward by each subtree's size.
     */
    private void createListColumnsSetEntry(MainEntityType mainEntityType, List<Map<String, Object>> listColumns) {
        // 如果是重置，就用初始的列数据，而不用参数里面的
        if ("true".equals(this.getPageCache().get(ISRESET))) {
            // setFlexSplit changes the maps in the factory list itself, removing items and
            // rewriting cached flags.
            listColumns = getFactorySetColumns();
            setFlexSplit(listColumns);
        }
        getModel().deleteEntryData(ENTRYENTITY);
        boolean isLookup = isLookup();
        boolean isList = isList();
        // 产品过滤的字段不显示
        List<String> productFilterFields = getProductFilterField();
        // Both this count and createEntryRow leave out product-filtered and hidden-org columns, so
        // the batch matches the top-level rows that are actually filled.
        int batchsize = getBatchSize(mainEntityType, listColumns, productFilterFields);
        if (batchsize == 0) {
            return;
        }
        getModel().batchCreateNewEntryRow(ENTRYENTITY, batchsize);
        boolean isAllHeadField = true; // 所有字段都是表头字段
        int rowindex = 0;
        for (Map<String, Object> listColumn : listColumns) {
            if (listColumn.get(LISTFIELDKEY) != null) {
                if (isAllHeadField && !Boolean.parseBoolean(listColumn.get("isHeaderField").toString())) {
                    isAllHeadField = false;
                }
                rowindex += createEntryRow(mainEntityType, productFilterFields, listColumn, isList, isLookup, rowindex);
            }
        }
        // 列表生成完成，将弹性字段缓存写入页面缓存
        flushFlexSplitColumnCache();
        // When every column is a header field, "only show header" would change nothing, so it is
        // hidden.
        if (isAllHeadField) {
            this.getView().setVisible(false, KEY_BUTTON_ONLY_SHOW_HEADER);
        }
    }

    /**
     * 按默认拆分方式调整弹性字段的列结构
     *
     * @param listColumns
     */
    private void setFlexSplit(final List<Map<String, Object>> listColumns) {
        // Walks the tree. A flex column that is not split by default loses its items. Its cached
        // split flag is rewritten to match, but only if one is already cached. Non-flex columns
        // are searched further down for nested flex columns.
        for (Map<String, Object> listColumn : listColumns) {
            if ("kd.bos.list.FlexListColumn".equals(listColumn.get("class"))) {
                if (!isDefaultSplit(listColumn)) {
                    // 默认不拆分时移除子项
                    listColumn.remove("items");
                }
                if (this.getPageCache().get("flexset_" + listColumn.get(LISTFIELDKEY)) != null) {
                    this.getPageCache().put("flexset_" + listColumn.get(LISTFIELDKEY), !isDefaultSplit(listColumn) ? "0" : "1");
                }
                continue;
            }
            if (listColumn.get("items") != null) {
                setFlexSplit((List<Map<String, Object>>) listColumn.get("items"));
            }
        }
    }

    /**
     * 获取批量新增的单据体行数
     */
    private int getBatchSize(MainEntityType mainEntityType, List<Map<String, Object>> listColumns, List<String> productFilterFields) {
        // Counts only top-level columns that have a listFieldKey and that pass the same org-hiding
        // and product-filter rules as createEntryRow. Child rows are not counted, because
        // createEntryRow inserts them.
        int batchsize = 0;
        for (Map<String, Object> listColumn : listColumns) {
            if (listColumn.get(LISTFIELDKEY) != null) {
                String listColumnName = String.valueOf(listColumn.get(LISTFIELDKEY));
                String fieldKey = listColumnName.split("\\.")[0];
                FilterField filterField = FilterField.create(mainEntityType, listColumnName);
                if (filterField != null) {
                    if (filterField == null || SingleOrgContextHelper.isNeedHideOrg(filterField)) {
                        continue;
                    }
                }
                // 产品过滤的字段不显示
                if ((!productFilterFields.isEmpty()) && (productFilterFields.isEmpty() || productFilterFields.contains(fieldKey))) {
                    continue;
                }

                batchsize++;
            }
        }
        return batchsize;
    }

    /**
     * The factory default columns are supplied as a custom parameter; they are used for reset and
     * as the fallback when no global setting exists.
     */
    private List<Map<String, Object>> getFactorySetColumns() {
        return (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("factorySetColumns");
    }

    /**
     * A missing isDefaultSplit flag counts as split (true).
     */
    private boolean isDefaultSplit(final Map<String, Object> listColumn) {
        Object isFlexSplit = listColumn.get("isDefaultSplit");
        return isFlexSplit == null ? true : Boolean.parseBoolean(isFlexSplit.toString());
    }

    // ========== 显示模式相关方法 ==========

    /**
     * 从系统参数加载列表列显示模式开关，加载后缓存到页面缓存。<br>
     * 需在 createListColumnsSetEntry 之前调用
     */
    private void loadShowModeParam() {
        // A missing parameter or service gives "" or null, and parseBoolean turns both into false,
        // which is normal mode.
        String val = loadSysCustomValue(PARAM_KEY_SHOW_MODE);
        boolean showMode = Boolean.parseBoolean(val);
        this.getPageCache().put(PAGE_CACHE_SHOW_MODE, String.valueOf(showMode));
    }

    /**
     * 通过系统参数服务读取自定义配置值。
     */
    private String loadSysCustomValue(String key) {
        CustomParam customParam = new CustomParam();
        Set<String> set = new HashSet<>();
        set.add(key);
        customParam.setSearchKeySet(set);
        IParameterReaderService service = (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);
        // With no parameter service available, the empty string gives normal mode.
        if (service == null) {
            return "";
        }
        Map<String, String> ret = service.loadCustomParameterFromCache(customParam);
        return ret == null ? "" : ret.get(key);
    }

    /**
     * 判断当前是否为反向显示模式（勾选表示显示）
     */
    private boolean isShowMode() {
        // Reads the value cached by loadShowModeParam. Before that call the cache is empty and
        // this returns false.
        return Boolean.parseBoolean(this.getPageCache().get(PAGE_CACHE_SHOW_MODE));
    }

    /**
     * The product setting service lists field keys to hide for this entity. createEntryRow and
     * getBatchSize compare them with the part of each column key before the first dot.
     */
    private List<String> getProductFilterField() {
        ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        return service.getFormDisVisitField(getEntityId());
    }

    /**
     * 在页面初始化完成后，保存初始列配置快照，用于 dataChanged() 比较是否有变更。
     */
    private void saveInitialColumnsSnapshot() {
        // Taken after setDataChanged(false), so the snapshot shows the grid exactly as it stands
        // once initialisation is over.
        try {
            List<Map<String, Object>> initialColumns = getUserListColumnsSetting();
            this.getPageCache().put(INITIAL_COLUMNS, SerializationUtils.toJsonString(initialColumns));
        } catch (Exception ex) {
            // 快照保存失败不阻塞页面初始化，dataChanged() 将保守地返回 true
            log.warn("saveInitialColumnsSnapshot failed, dataChanged() will conservatively return true", ex);
        }
    }

    /**
     * 判断列配置是否发生了变更。通过比较页面初始化时保存的快照与当前表格配置。
     *
     * @return true 表示配置已变更，false 表示与初始状态一致
     */
    public boolean dataChanged() {
        // The grid is serialised again and compared with the snapshot string. A missing snapshot,
        // or a failure to build the columns such as the frozen-order exception, counts as changed.
        String initialSnapshot = this.getPageCache().get(INITIAL_COLUMNS);
        if (StringUtils.isBlank(initialSnapshot)) {
            // 快照缺失，保守返回 true
            return true;
        }
        try {
            List<Map<String, Object>> currentColumns = getUserListColumnsSetting();
            String currentSnapshot = SerializationUtils.toJsonString(currentColumns);
            return !initialSnapshot.equals(currentSnapshot);
        } catch (Exception ex) {
            log.warn("dataChanged() comparison failed, conservatively returning true", ex);
            return true;
        }
    }

}
