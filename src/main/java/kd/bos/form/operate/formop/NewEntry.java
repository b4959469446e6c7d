/*
 * Appends a new row to an entry and selects it in every related grid. When the model does not use
 * the table cache, two checks run first. A sub-entry is refused unless its parent entry has a
 * current row. For a paged entry whose loaded page is not the last one, the grid first moves to
 * the last page. That move can stop at a confirm dialog when the model has unsaved changes; the
 * operation is expected to re-enter through the contentChange callback with sourceName set to
 * MessageCallBackType.
 */
package kd.bos.form.operate.formop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.EntryGridOperate;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class NewEntry extends EntryGridOperate {
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    /**
     * 调用业务服务
     */
    @Override
    public OperationResult invokeOperation() {

        String entryKey = getEntryKey();
        IDataModel model = getView().getService(IDataModel.class);
        // With the table cache in use, the parent-row and paging checks are skipped entirely.
        if (!model.useTableCache()) {
            // 子级分录的新增，判断父实体是否有选中行，如果父实体未选中行，不允许添加
            model.getDataEntity(true);
            IDataEntityProperty prop = model.getProperty(entryKey);
            // A parent of type EntryType means this entry is a sub-entry nested under another
            // entry.
            if (prop.getParent() instanceof EntryType) {
                String parentName = prop.getParent().getName();
                int parentIndex = model.getEntryCurrentRowIndex(parentName);
                // No current parent row means the new row would have no parent to attach to, so
                // nothing is added and no tip is shown.
                if (parentIndex < 0) {
                    return null;
                }
                DynamicObject parentRow = model.getEntryRowEntity(parentName, parentIndex);
                if (parentRow == null) {
                    return null;
                }
            }
            EntryInfo entryInfo = model.getEntryPageInfo(entryKey);
            // A null page info or row count means the entry is not paged in batches, so no page
            // switch is needed.
            if (entryInfo == null || entryInfo.getRowCount() == null) {
                // 未实现大分页，取消判断
            } else {
                // 当前页不是最后一页时，跳转到最后一页
                int rowCount = entryInfo.getRowCount();
                int startRowIndex = entryInfo.getStartRowIndex();
                // With 250 rows, start 0 and page size 100, the test 250 > 100 is true and the
                // grid moves to the last page. With start 200, the test 250 > 300 is false, so the
                // grid stays where it is.
                if (rowCount > startRowIndex + entryInfo.getPageSize()) {
                    boolean isFetch = toLastPage(rowCount);
                    // A false result means a confirm dialog was shown instead of fetching, so the
                    // row is added only after the user confirms.
                    if (!isFetch) {
                        return null;
                    }
                }
            }
        }

        int newRowKey = model.createNewEntryRow(entryKey);
        List<AbstractGrid> gridList = getRelatedGrid();
        for (AbstractGrid grid : gridList) {
            grid.selectRows(newRowKey,true);
        }
        return null;
    }

    private boolean toLastPage(int rowCount) {
        EntryGrid entryGrid = getEntryGrid();
        AbstractGrid.GridState entryState = entryGrid.getEntryState();
        // Ceiling division: 250 rows with 100 per page give 2 + 1 = 3 pages. An empty entry gives
        // 0, which the next check raises to page 1.
        int pageCount = rowCount / entryState.getPageRows() + (rowCount % entryState.getPageRows() > 0 ? 1 : 0);
        if (pageCount == 0) {
            pageCount = 1;
        }
        boolean isFetch = onFetchPageData(rowCount, pageCount, entryState.getPageRows());
        if (isFetch) {
            // The page index and rebind are updated only after the fetch succeeded, so a cancelled
            // confirm leaves the grid on its current page.
            entryState.setCurrentPageIndex(pageCount);
            entryGrid.bindData(null);
        }
        return isFetch;
    }

    /**
     * 拉取指定页的数据
     *
     * @param rowCount
     * @param pageIndex
     * @param pageRows
     * @return
     */
    private boolean onFetchPageData(int rowCount, int pageIndex, int pageRows) {
        EntryGrid entryGrid = getEntryGrid();
        // 开始行索引
        EntryInfo entryInfo = getModel().getEntryPageInfo(getEntryKey());
        // Page indexes are 1-based. Page 3 with 100 rows per page starts at index 200, and with
        // 250 rows the end index is min(300, 250) = 250.
        int startIndex = (pageIndex - 1) * pageRows;
        // 结束行索引
        int endIndex = Math.min((startIndex + entryGrid.getPageRow()), rowCount);
        // A fetch is needed unless both the first and the last row of the target page already lie
        // in the loaded batch.
        if (!entryInfo.inCurrentPage(startIndex) || !entryInfo.inCurrentPage(endIndex - 1)) {
            getModel().getDataEntity(true);
            if (getModel().getDataChanged()) {
                // When the operation is re-run from the confirm callback, sourceName is
                // MessageCallBackType. That counts as consent, so the fetch goes ahead despite the
                // pending changes.
                boolean isConfirm = "MessageCallBackType".equals(this.getParameter().get("sourceName"));
                // 若尚未确认过，弹出确认框并中断
                if (!isConfirm) {
                    this.getOption().removeVariable("ishasright");
                    // The callback id contentChange, with this operation as listener, routes the
                    // user's answer back into this operation.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("返回编辑", "NewEntry_1", BOS_FORM_BUSINESS, new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("继续操作", "NewEntry_2", BOS_FORM_BUSINESS, new Object[0]));
                    String msg = ResManager.loadKDString(
                        "检测到您有更改内容，请先保存再进行操作(由于大分录分批处理机制，跨批次编辑将会丢失数据)", "NewEntry_5",
                        BOS_FORM_BUSINESS, new Object[0]);
                    getView().showConfirm(msg, getModel().getChangeDesc(), MessageBoxOptions.OKCancel,
                        getConfirmTypes(), confirmCallBacks, btnNameMaps);
                    // Returning false makes toLastPage and invokeOperation stop without adding a
                    // row.
                    return false;
                }
            }
            DynamicObjectCollection coll = getModel().getEntryEntity(getEntryKey());
            if (coll.isEmpty()) {
                return true;
            }
            // Loads the batch that starts at the target page's first row, sized by the model's
            // entry page size.
            coll.fetchEntryRows(startIndex, getModel().getEntryPageSize());
        }
        return true;
    }

    /**
     * 获取数据模型
     *
     * @return
     */
    private IDataModel getModel() {
        return getView().getService(IDataModel.class);
    }

    /**
     * 获取分录控件
     *
     * @return
     */
    private EntryGrid getEntryGrid() {
        return getView().getControl(getEntryKey());
    }
}
