/*
 * Tests the close operation on a new bill: the form closes and, unless the declared operation has
 * "logEnable" set to false, one application log entry is written with the form id, the request's
 * organisation, a success description and status "1".
 */
package kd.bos.form.operate.formop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.operate.OperateHost;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.ILogServiceImpl;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.bill.BillView;
import kd.bos.service.ServiceFactory;

class CloseTest {
    private List<AppLogInfo> logs;
    private BillView bill;

    @BeforeEach
    void setUp() {
        // The log list is cleared so each test counts only its own entries.
        logs = ((ILogServiceImpl)ServiceFactory.getService(ILogService.class)).getLogs();
        logs.clear();
        // A new bill with no key in add-new status.
        bill = OperateHost.billView(OperateHost.billType(), null, OperationStatus.ADDNEW);
    }

    @AfterEach
    void tearDown() {
        OperateHost.reset();
    }

    @Test
    void closesTheFormAndWritesOneLogEntry() {
        // The organisation id set on the request is the one written into the log.
        RequestContext.get().setOrgId(100L);
        OperateHost.declare(OperateHost.BILL, Close.class, "close", null);
        bill.invokeOperation("close");
        assertTrue(bill.isClosed());
        assertEquals(1, logs.size());
        OpLogAppInfo log = (OpLogAppInfo)logs.get(0);
        assertEquals(OperateHost.BILL, log.getBizObjID());
        assertEquals(100L, log.getOrgID());
        assertEquals("操作成功", log.getOpDescription());
        assertEquals("1", log.getStatus());
    }

    @Test
    void withLoggingOffItOnlyCloses() {
        // The flag is put into the metadata map that declare returned.
        OperateHost.declare(OperateHost.BILL, Close.class, "close", null).put("logEnable", false);
        bill.invokeOperation("close");
        assertTrue(bill.isClosed());
        assertTrue(logs.isEmpty());
    }
}
