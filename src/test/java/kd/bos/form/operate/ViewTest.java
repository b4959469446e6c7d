/*
 * Tests the "view" operation from a bill list and from an open bill. From the list, the focused
 * bill opens in view status with a page id built from the list page and the bill key, and with the
 * mutex keys in its custom parameters; rows ticked with none focused only give a tip. From a bill
 * in edit status holding a modify lock, unchanged data switches straight to view status. Changed
 * data first asks for confirmation and, on Yes, switches and reloads the stored values. In both
 * cases the modify lock is released.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.BillEntityType;
import kd.bos.form.MessageBoxResult;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

class ViewTest {
    private BillEntityType type;

    @BeforeEach
    void setUp() {
        type = OperateHost.billType();
        OperateHost.store(type, 7L, "B-7", "stored");
        // Declared on both the list form and the bill form because the tests invoke it from each.
        OperateHost.declare(OperateHost.LIST_FORM, View.class, "view", null);
        OperateHost.declare(OperateHost.BILL, View.class, "view", null);
    }

    @AfterEach
    void tearDown() {
        OperateHost.reset();
    }

    @Test
    void fromTheListTheFocusedBillOpensInViewStatusHoldingItsLock() {
        // Assigns the mutex group "g1" to the view operation on the bill.
        MutexHelper.setMutexGroupId(OperateHost.BILL, "view", "g1");
        ListView list = OperateHost.listView(type);
        // Bill 7 is both ticked and focused.
        OperateHost.select(list, 7L, 7L);
        assertTrue(list.invokeOperation("view").isSuccess());

        BillShowParameter shown = (BillShowParameter)list.getLastShownForm();
        assertEquals(OperateHost.BILL, shown.getFormId());
        assertEquals(7L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(BillOperationStatus.VIEW, shown.getBillStatus());
        // The page id is the list's page id followed by "_test_bill_7", the form id and the key.
        assertEquals(list.getPageId() + "_test_bill_7", shown.getPageId());
        assertTrue(shown.isHasRight());
        // The mutex object id is the key as text, "7" for the long 7.
        assertEquals("7", shown.getCustomParam("MUTEX_OBJ_ID"));
        assertEquals("view", shown.getCustomParam("MUTEX_OPER_KEY"));
    }

    @Test
    void rowsSelectedButNoneFocusedOnlyTips() {
        ListView list = OperateHost.listView(type);
        // The row is ticked but no focus is given.
        OperateHost.select(list, null, 7L);
        assertFalse(list.invokeOperation("view").isSuccess());
        assertEquals("请选中一条记录。", list.getLastNotice("tip"));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void anEditedBillAsksFirstThenSwitchesAndReloads() {
        // Takes the modify lock on bill 7 first, so the bill view starts holding it.
        MutexHelper.require(null, new MutexLockInfo("7", "B-7", null, OperateHost.BILL, "modify", true, "default"), new StringBuilder());
        BillView bill = OperateHost.billView(type, 7L, OperationStatus.EDIT);
        // These three page cache entries name the lock the page holds: entity, operation and
        // object id.
        bill.getPageCache().put("MUTEX_ENTITY_KEY", OperateHost.BILL);
        bill.getPageCache().put("MUTEX_OPER_KEY", "modify");
        bill.getPageCache().put("MUTEX_OBJ_ID", "7");
        // Changing a value makes the model dirty, which leads to the confirmation below.
        bill.getModel().setValue("name", "edited");
        bill.invokeOperation("view");
        assertEquals("数据已经改变，是否继续？", bill.getLastNotice("confirm"));
        // Until the answer arrives the form stays in edit status.
        assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());

        bill.answerConfirm(MessageBoxResult.Yes);
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals(BillOperationStatus.VIEW, ((BillShowParameter)bill.getFormShowParameter()).getBillStatus());
        // The stored name comes back, so the edit was dropped by a reload.
        assertEquals("stored", bill.getModel().getValue("name"));
        // The update keys hold the wildcard "*".
        assertTrue(bill.getUpdatedKeys().contains("*"));
        // the modify lock is released as on the direct switch
        RequestContext.get().setCurrUserId(2L);
        // The lock acquired by a second user is the check that the first lock was released.
        assertTrue(MutexHelper.require(null, new MutexLockInfo("7", "B-7", null, OperateHost.BILL, "modify", true, "default"), new StringBuilder()));
    }

    @Test
    void anUnchangedBillSwitchesAtOnceAndReleasesItsModifyLock() {
        MutexHelper.require(null, new MutexLockInfo("7", "B-7", null, OperateHost.BILL, "modify", true, "default"), new StringBuilder());
        BillView bill = OperateHost.billView(type, 7L, OperationStatus.EDIT);
        bill.getPageCache().put("MUTEX_ENTITY_KEY", OperateHost.BILL);
        bill.getPageCache().put("MUTEX_OPER_KEY", "modify");
        bill.getPageCache().put("MUTEX_OBJ_ID", "7");
        bill.invokeOperation("view");
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        // Without changes no confirmation is asked.
        assertEquals(null, bill.getLastNotice("confirm"));

        RequestContext.get().setCurrUserId(2L);
        assertTrue(MutexHelper.require(null, new MutexLockInfo("7", "B-7", null, OperateHost.BILL, "modify", true, "default"), new StringBuilder()));
    }
}
