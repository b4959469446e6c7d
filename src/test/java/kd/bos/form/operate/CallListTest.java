/*
 * Tests the calllist operation on a bill view. Given a showtype parameter it opens the bill's list
 * in that show type, keeping the bill's own target key; without the parameter it only shows a tip
 * and opens nothing.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.BillEntityType;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;

class CallListTest {
    @AfterEach
    void tearDown() {
        OperateHost.reset();
    }

    @Test
    void theBillOpensItsListInTheShowTypeOfTheParameter() {
        BillEntityType type = OperateHost.billType();
        BillView bill = OperateHost.billView(type, null, OperationStatus.ADDNEW);
        bill.getFormShowParameter().getOpenStyle().setTargetKey("tabap");
        // A showtype value of "1" is expected to open the list as ShowType.Modal.
        OperateHost.declare(OperateHost.BILL, CallList.class, "calllist", OperateHost.params("showtype", "1"));
        bill.invokeOperation("calllist");
        ListShowParameter shown = (ListShowParameter)bill.getLastShownForm();
        assertEquals(OperateHost.BILL, shown.getBillFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The list takes the target key that was set on the bill's open style.
        assertEquals("tabap", shown.getOpenStyle().getTargetKey());
    }

    @Test
    void withoutShowTypeOnlyTips() {
        BillView bill = OperateHost.billView(OperateHost.billType(), null, OperationStatus.ADDNEW);
        OperateHost.declare(OperateHost.BILL, CallList.class, "calllist", null);
        bill.invokeOperation("calllist");
        assertEquals("操作上的参数“展示风格”未设置。", bill.getLastNotice("tip"));
        assertTrue(bill.getShownForms().isEmpty());
    }
}
