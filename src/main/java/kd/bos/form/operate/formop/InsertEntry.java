/*
 * Inserts a new entry row at the grid's focused row and then selects it. Before inserting, it
 * clears the attachment cache for the page and entry. For tree grids it also expands the focused
 * row so that the inserted row is visible. Without a focused row it only shows a tip.
 */
package kd.bos.form.operate.formop;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeSubEntryGrid;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.IAttachmentOperateService;

/**
 * 插入分录行
 */
public class InsertEntry extends EntryGridOperate {

    /**
     * Resolved once when the class loads and shared by all instances.
     */
    private static final IAttachmentOperateService attachmentOperateService = (IAttachmentOperateService)ServiceFactory.getService(IAttachmentOperateService.class);
    
    @Override
    public OperationResult invokeOperation() {
        String entryKey = getEntryKey();
        AbstractGrid grid = getActualGrid(entryKey);
        int rowKey = grid.getEntryState().getFocusRow();
        // A negative focus row means no row has focus, and the else branch shows the tip instead.
        if (rowKey >= 0) {
            // 清除附件缓存
            attachmentOperateService.deleteAttachCache(getPageId(), entryKey);
            IDataModel model = getView().getService(IDataModel.class);
            // insertEntryRow returns the key of the inserted row, which is selected once any tree
            // expansion is done.
            int newRowKey = model.insertEntryRow(entryKey, rowKey);
            if (grid instanceof TreeEntryGrid) {
                ((TreeEntryGrid) grid).expand(rowKey);
            }
            if (grid instanceof TreeSubEntryGrid) {
                ((TreeSubEntryGrid) grid).expand(rowKey);
            }
            grid.selectRows(newRowKey);
        } else {
            getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "InsertEntry_0", "bos-form-business", new Object[0]), 3000);
        }
        return null;
    }

    /**
     * Returning true declares that this operation requires selected rows.
     */
    @Override
    protected boolean isNeedSelectRows() {
        return true;
    }

}
