/*
 * Closes the current form and then records a single success entry in the application log for that
 * close. The view is closed before logging. Any exception from logging is caught and written to
 * the class logger, so a logging failure neither reopens the form nor reaches the caller.
 */
package kd.bos.form.operate.formop;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

/**
 * 关闭操作
 *
 */
public class Close extends DefaultDynamicFormOperate {
    private static Log log = LogFactory.getLog(Close.class);

    @Override
    public OperationResult execute() {
        this.getView().close();

        try (EntityTraceSpan span = EntityTracer.create("operate",
                this.getClass().getSimpleName() + ".writeLog")) {
            this.writeLog(null);
        } catch (Exception e) {
            log.error(e);
        }

        return null;
    }

    protected void writeLog(final OperationResult opResult) {
        // Nothing is written when logging is disabled for this operation.
        if (!this.isLogEnable()) {
            return;
        }
        final ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        final List<AppLogInfo> appLogInfoList = new ArrayList<AppLogInfo>(10);
        // The entry carries the requesting context's organization id and status "1", and is sent
        // as a one-item batch.
        final OpLogAppInfo logInfo = this.buildLogInfo(RequestContext.get().getOrgId(),
                new MultiLangEnumBridge("操作成功", "Close_0", "bos-form-business"), new String[0]);
        logInfo.setStatus("1");
        appLogInfoList.add(logInfo);
        if (!appLogInfoList.isEmpty()) {
            logService.addBatchLog(appLogInfoList);
        }

    }

    public boolean needSelectData() {
        // Close works without any selected rows or data.
        return false;
    }
}
