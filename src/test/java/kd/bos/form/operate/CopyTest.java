/*
 * Tests the copy operation from a list and from an open bill, using stored bills 7 and 8 of the
 * OperateHost bill type. From the list, one selected row that still exists opens a new bill in
 * ADDNEW status seeded from that row, with copy flags as custom parameters and a close callback
 * that refreshes the list. From an open bill, the same view reloads as a new copy of itself. The
 * list operation is declared with isCopyRelateEntity true, the bill operation with no parameters.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.MemoryStore;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

class CopyTest {
    private BillEntityType type;
    private ListView list;

    @BeforeEach
    void setUp() {
        type = OperateHost.billType();
        OperateHost.store(type, 7L, "B-7", "stored");
        OperateHost.store(type, 8L, "B-8", "other");
        list = OperateHost.listView(type);
        OperateHost.declare(OperateHost.LIST_FORM, Copy.class, "copy", OperateHost.params("isCopyRelateEntity", true));
        OperateHost.declare(OperateHost.BILL, Copy.class, "copy", null);
    }

    @AfterEach
    void tearDown() {
        OperateHost.reset();
    }

    @Test
    void fromTheListANewBillOpensSeededFromTheRowAndTheListRefreshesWhenItCloses() {
        OperateHost.select(list, 7L, 7L);
        assertTrue(list.invokeOperation("copy").isSuccess());
        BillShowParameter shown = (BillShowParameter)list.getLastShownForm();
        assertEquals(OperateHost.BILL, shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        // The new bill is seeded from the selected key 7, and iscopy marks it as a copy rather
        // than an edit.
        assertEquals(7L, shown.getPkId());
        assertEquals(true, shown.getCustomParam("iscopy"));
        assertEquals(true, shown.getCustomParam("isCopyRelateEntity"));
        // Flags that the operation parameters do not set are passed as false.
        assertEquals(false, shown.getCustomParam("CopyEmptyRow"));
        assertEquals(false, shown.getCustomParam("isCopyWithDataDisabledCheck"));
        assertEquals("listoperation", shown.getCloseCallBack().getActionId());

        // Opening a BillView on the shown parameter loads bill 7's data into a new entity, so
        // billno B-7 carries over but the primary key does not.
        BillView copy = new BillView(shown, new BillModel(type));
        copy.open();
        assertEquals("B-7", copy.getModel().getValue("billno"));
        assertNotEquals(7L, copy.getModel().getDataEntity().getPkValue());
        // Closing fires the listoperation callback, which refreshes the list while keeping its
        // selection.
        copy.close();
        assertEquals(List.of("refreshWithSelected"), list.getRefreshes());
    }

    @Test
    void noneSeveralOrADeletedRowIsRefused() {
        // There are three refusals: no selection gives an error, more than one row gives a tip,
        // and a row deleted after listing gives an error; none of them opens a form.
        OperateHost.select(list, null);
        assertFalse(list.invokeOperation("copy").isSuccess());
        assertEquals("没有选择任何数据，请先选择数据！", list.getLastNotice("error"));

        OperateHost.select(list, 7L, 7L, 8L);
        assertFalse(list.invokeOperation("copy").isSuccess());
        assertEquals("不支持批量复制，请重新选择数据。", list.getLastNotice("tip"));

        // Bill 8 is removed from the store while it is still selected in the list.
        MemoryStore.delete(OperateHost.BILL, 8L);
        OperateHost.select(list, 8L, 8L);
        assertFalse(list.invokeOperation("copy").isSuccess());
        assertEquals("数据已经不存在，可能被其他人删除了。", list.getLastNotice("error"));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void aListPluginMayCancelTheShow() {
        // A list plugin that cancels beforeShowBill stops the copy form from being shown.
        list.addPlugin(new AbstractListPlugin() {
            @Override
            public void beforeShowBill(BeforeShowBillFormEvent e) {
                e.setCancel(true);
            }
        });
        OperateHost.select(list, 7L, 7L);
        list.invokeOperation("copy");
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void anOpenBillReloadsAsANewCopyOfItself() {
        // An existing bill in VIEW status is the source of an in-place copy.
        BillView bill = OperateHost.billView(type, 7L, OperationStatus.VIEW);
        assertTrue(bill.invokeOperation("copy").isSuccess());
        BillShowParameter parameter = (BillShowParameter)bill.getFormShowParameter();
        assertEquals(OperationStatus.ADDNEW, parameter.getStatus());
        assertEquals(BillOperationStatus.ADDNEW, parameter.getBillStatus());
        assertEquals(true, parameter.getCustomParam("iscopy"));
        // Field values are still those of bill 7, while the primary key is replaced.
        assertEquals("stored", bill.getModel().getValue("name"));
        assertNotEquals(7L, ((IBillModel)bill.getModel()).getPKValue());

        // The reloaded bill is now in ADDNEW status, so a second copy is refused with an error.
        assertFalse(bill.invokeOperation("copy").isSuccess());
        assertEquals("不允许在新增状态下执行复制操作。", bill.getLastNotice("error"));
    }
}
