/*
 * Hooks into form operations to raise the "bos.poa_messagepush" event before an operation runs.
 * beforeInvokeOperation first checks, once per account, that the push-message table exists. It
 * then stops for non-Chinese sessions, overseas products and users who have not enabled receiving
 * messages. Otherwise it finds the push message ids configured for the current form, operation and
 * app and, if any exist, serialises them with those keys into the event that
 * MessagePushEventService consumes. It always returns null, so the operation itself is never
 * changed, and every error is only logged.
 */
package kd.bos.form.push;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class MessagePushFormFacadeImpl implements IFormLifecycleFacade {
    private static final Log log = LogFactory.getLog(MessagePushFormFacadeImpl.class);
    /**
     * Caches the table-exists result per account id for the life of the JVM; a cached false is
     * never probed again.
     */
    private static Map<String, Boolean> tableExists = new ConcurrentHashMap<>(10);
    /**
     * A single flag shared by all accounts, so only one thread at a time runs the table probe.
     */
    private static AtomicBoolean init = new AtomicBoolean(false);

    @Override
    public FacadeResult beforeInvokeOperation(Map<String, Object> params) {
        try (EntityTraceSpan span = EntityTracer.create("MessagePushFormFacadeImpl", "beforeInvokeOperation")) {
            if (span.isRealtime()) {
                span.addLocaleTag("param", params);
            }

            final boolean exists;
            // The thread that wins the flag probes the database, stores the answer and releases
            // the flag. A thread that finds the flag taken reads the map instead; a missing entry
            // then counts as false, so that call skips pushing.
            if (tableExists.get(RequestContext.get().getAccountId()) == null && init.compareAndSet(false, true)) {
                try {
                    exists = DB.exitsTable(DBRoute.of("sys"), "T_FRAME_OPPUSHMSG");

                    tableExists.put(RequestContext.get().getAccountId(), exists);
                } finally {
                    init.compareAndSet(true, false);
                }
            } else {
                exists = tableExists.getOrDefault(RequestContext.get().getAccountId(), false);
            }

            if (!exists) {
                return null;
            }

            // 只支持中文环境
            if (Lang.get() != Lang.zh_CN) {
                return null;
            }

            if (((ILicenseService) ServiceFactory.getService(ILicenseService.class)).isOverSeaProduct()) {
                // 如果是海外环境，则不进行推送
                return null;
            }
            if (!PushUtils.enableReceiveMessage(RequestContext.get().getCurrUserId())) {
                // 启用接收消息未勾选
                return null;
            }

            Object formOperate = params.get("formOperate");
            // The lookup and the event trigger run in their own new transaction, separate from the
            // transaction of the operation being invoked.
            try (TXHandle handle = TX.requiresNew()) {
                if (formOperate instanceof FormOperate) {
                    String formNumber = getFormNumber(((FormOperate) formOperate).getView());
                    String opKey = ((FormOperate) formOperate).getOperateKey();
                    String appNumber = ((FormOperate) formOperate).getView().getFormShowParameter().getAppId();

                    if (span.isRealtime()) {
                        span.addLocaleTag("formNumber", formNumber);
                        span.addLocaleTag("opKey", opKey);
                        span.addLocaleTag("appNumber", appNumber);
                    }

                    List<Object> pks = PushUtils.getOpEventMsgPkIds(formNumber, appNumber, opKey);
                    if (span.isRealtime()) {
                        span.addLocaleTag("pks", pks);
                    }

                    if (!pks.isEmpty()) {
                        Map<String, Object> map = new HashMap<>(10);
                        map.put("eventType", "op");
                        // These keys match those read by MessagePushEventService.handleEvent.
                        // Including pushMsgPkIds lets that service push directly instead of
                        // repeating the lookup.
                        map.put("formNumber", getFormNumber(((FormOperate) formOperate).getView()));
                        map.put("opKey", ((FormOperate) formOperate).getOperateKey());
                        map.put("appNumber", ((FormOperate) formOperate).getView().getFormShowParameter().getAppId());
                        map.put("pushMsgPkIds", pks);

                        EventServiceHelper.triggerEventSubscribe("bos.poa_messagepush", SerializationUtils.toJsonString(map));
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }

        return null;
    }

    /**
     * For a list view the bill form id is used rather than the list form id, so an operation in a
     * list and in the bill's own form resolve to the same form number. A null view or a null id
     * gives "".
     */
    private String getFormNumber(IFormView formView) {
        if (formView == null) {
            return "";
        }

        FormShowParameter fsp = formView.getFormShowParameter();
        String formNumber = fsp.getFormId();
        if (fsp instanceof ListShowParameter) {
            formNumber = ((ListShowParameter) fsp).getBillFormId();
        }

        if (formNumber == null) {
            formNumber = "";
        }

        return formNumber;
    }
}
