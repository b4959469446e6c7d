/*
 * Tests the checks that DefaultBillFormOperate runs for a list operation, submit, on bill 7:
 * function permission, existence of the data, special data permission and a lock per mutex group.
 * The first test removes one failure at a time and expects only the first remaining failure in the
 * validate errors, which shows the order of the checks. Other tests cover card view selection, a
 * tip.continue option that stops the operation before any check, the release of a lock on cancel,
 * and a navigation that falls back to VIEW status.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.listop.Navigation;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionServiceImpl;

class DefaultBillFormOperateTest {
    private BillEntityType type;
    private ListView list;

    @BeforeEach
    void setUp() {
        type = OperateHost.billType();
        OperateHost.store(type, 7L, "B-7", "mine");
        list = OperateHost.listView(type);
        // Adds permission item p_submit to the declared operation metadata; the
        // function-permission check uses it once function control is on.
        OperateHost.declare(OperateHost.LIST_FORM, DefaultBillFormOperate.class, "submit", null).put("permission", "p_submit");
    }

    @AfterEach
    void tearDown() {
        OperateHost.reset();
    }

    private List<String> errors(OperationResult result) {
        return result.getValidateResult().getErrors();
    }

    @Test
    void checksRunInOrderAndOnlyTheFirstFailureIsRecorded() {
        // Function control makes the permission check active, and mutex group g1 makes submit take
        // a lock.
        type.getPermissionControlType().setControlFunction(true);
        MutexHelper.setMutexGroupId(OperateHost.BILL, "submit", "g1");
        OperateHost.select(list, 7L, 7L);

        // Bill 7 is deleted while still selected, yet only the permission error is reported
        // because permission is checked before data.
        MemoryStore.delete(OperateHost.BILL, 7L);
        OperationResult result = list.invokeOperation("submit");
        assertEquals(List.of("无权限执行此操作。"), errors(result));

        // With both users granted, the data check runs next and fails on the missing bill.
        PermissionServiceImpl.grant(1L, OperateHost.BILL, "p_submit");
        PermissionServiceImpl.grant(2L, OperateHost.BILL, "p_submit");
        result = list.invokeOperation("submit");
        assertEquals(List.of("数据已不存在，请刷新页面。"), errors(result));

        // Bill 7, restored with the name other, fails user 1's special filter name = mine; the
        // error carries the filter's description under the key specialDataPermission.
        OperateHost.store(type, 7L, "B-7", "other");
        PermissionServiceImpl.setSpecialDataPermFilter(1L, OperateHost.BILL, "submit", new QFilter("name", "=", "mine"), "only bills named mine");
        result = list.invokeOperation("submit");
        assertEquals(List.of("only bills named mine"), errors(result));
        assertTrue(result.getValidateResult().getValidateErrors().containsKey("specialDataPermission"));
        // Bill 8 is named mine and passes the same filter, because the filter is tested against
        // each bill's data.
        OperateHost.store(type, 8L, "B-8", "mine");
        OperateHost.select(list, 8L, 8L);
        assertTrue(list.invokeOperation("submit").isSuccess());
        OperateHost.select(list, 7L, 7L);

        // With bill 7 matching again, user 2, who has no special filter, submits and keeps the g1
        // lock.
        OperateHost.store(type, 7L, "B-7", "mine");
        RequestContext.get().setCurrUserId(2L);
        assertTrue(list.invokeOperation("submit").isSuccess());
        // User 1 then passes every earlier check and is stopped by the lock that user 2 holds.
        RequestContext.get().setCurrUserId(1L);
        result = list.invokeOperation("submit");
        assertEquals(List.of("NO-7 is locked by user 2 (submit)"), errors(result));
    }

    @Test
    void cardViewTakesTheFirstSelectedRowAsTheBill() {
        MutexHelper.setMutexGroupId(OperateHost.BILL, "submit", "g1");
        // In card view the first selected row, key 7, is the bill that gets locked, so user 2
        // later finds it locked by user 1.
        list.getPageCache().put("selectview", "cardview");
        OperateHost.select(list, null, 7L, 8L);
        assertTrue(list.invokeOperation("submit").isSuccess());
        RequestContext.get().setCurrUserId(2L);
        assertEquals(List.of("NO-7 is locked by user 1 (submit)"), errors(list.invokeOperation("submit")));
    }

    @Test
    void tipContinueFalseStopsBeforeAnyCheck() {
        OperateHost.select(list, 7L, 7L);
        OperateOption option = OperateOption.create();
        // tip.continue set to false makes the operation fail with no validate errors at all, since
        // no check runs.
        option.setVariableValue("tip.continue", "false");
        OperationResult result = list.invokeOperation("submit", option);
        assertFalse(result.isSuccess());
        assertTrue(errors(result).isEmpty());
    }

    @Test
    void aCancelledOperationReleasesTheLockItTook() {
        MutexHelper.setMutexGroupId(OperateHost.BILL, "submit", "g1");
        OperateHost.select(list, 7L, 7L);
        // The plugin cancels only for user 1; because the cancel releases the lock that was taken,
        // user 2 can submit afterwards.
        list.addPlugin(new AbstractFormPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs e) {
                e.setCancel(RequestContext.get().getCurrUserId() == 1L);
            }
        });
        assertFalse(list.invokeOperation("submit").isSuccess());
        RequestContext.get().setCurrUserId(2L);
        assertTrue(list.invokeOperation("submit").isSuccess());
    }

    @Test
    void navigationWithoutSpecialDataRightSwitchesToView() {
        type.getPermissionControlType().setControlFunction(true);
        // User 1's special filter for next matches no bill, since none is named nobody. Navigation
        // still succeeds, but the bill drops from EDIT to VIEW, and the serialized show parameter
        // in the page cache is updated too.
        PermissionServiceImpl.setSpecialDataPermFilter(1L, OperateHost.BILL, "next", new QFilter("name", "=", "nobody"), "");
        BillView bill = OperateHost.billView(type, 7L, OperationStatus.EDIT);
        OperateHost.declare(OperateHost.BILL, Navigation.class, "next", null);
        assertTrue(bill.invokeOperation("next").isSuccess());
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertTrue(bill.getPageCache().get(FormShowParameter.class.getSimpleName()).contains("\"status\":\"VIEW\""));
    }
}
