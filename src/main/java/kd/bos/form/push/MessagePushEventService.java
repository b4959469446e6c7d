/*
 * Handles the "bos.poa_messagepush" business event by showing matching push messages to the
 * current user. handleEvent parses the JSON source as a list and reads only its first map. It then
 * either pushes the message ids carried there or, when no id list is present, looks them up again
 * from the form, operation and app numbers. push loads each message, skips those outside their
 * time window or already read when not repeatable, builds a MessageData and hands it to the
 * handler chosen for it, using the current request's user, session and language. Every failure is
 * logged and the method still returns null.
 */
package kd.bos.form.push;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 消息推送事件处理
 * 本服务触发的逻辑处理基于 MessagePushFormFacadeImpl 处理返回的推送消息pk参数，
 * 如果 MessagePushFormFacadeImpl 处理参数为null，则会进入本服务基于非空判断里的逻辑
 */
public class MessagePushEventService implements IEventServicePlugin {
    private static final Log log = LogFactory.getLog(MessagePushEventService.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        try {
            // A blank source is rejected before parsing, since the JSON conversion below needs
            // text.
            if (StringUtils.isBlank(evt.getSource())) {
                log.info("source is empty String");
                return null;
            }

            if (!"bos.poa_messagepush".equals(evt.getEventNumber())) {
                return null;
            }

            // Only the first element of the parsed list is used; any further maps are ignored.
            List<Map<String, Object>> paramJsonObjs = SerializationUtils.fromJsonStringToList(evt.getSource(), Map.class);
            if (paramJsonObjs.isEmpty()) {
                log.info("source is empty List");
                return null;
            }
            Map<String, Object> paramJsonObj = paramJsonObjs.get(0);
            // 表单标识
            String formNumber = (String) paramJsonObj.get("formNumber");
            // 操作标识
            String opKey = (String) paramJsonObj.get("opKey");
            // 所属应用标识
            String appNumber = (String) paramJsonObj.get("appNumber");
            // A missing eventType counts as "op", so payloads without that key are still
            // processed.
            String eventType = (String) paramJsonObj.getOrDefault("eventType", "op");

            if (!"op".equals(eventType)) {
                // 现阶段，只处理根据表单和操作触发的事件
                return null;
            }

            // There are three cases. A null list means the sender gave no ids, so they are
            // recomputed here. A non-empty list is pushed as is. An empty list means nothing
            // matched, and only a log line is written.
            List<Object> pks = (List<Object>) paramJsonObj.get("pushMsgPkIds");
            if (pks == null) {
                handle(formNumber, opKey, appNumber);
            } else if (!pks.isEmpty()) {
                push(pks);
            } else {
                log.info("pkids  is empty");
            }
        } catch (Exception e) {
            log.error(e);
        }

        return null;
    }

    /**
     * Fetches the ids with PushUtils.getOpEventMsgPkIds and pushes them; a null or empty result
     * ends the call with nothing shown.
     */
    private void handle(String formNumber, String opKey, String appNumber) {
        QFilter[] filters = new QFilter[7];
        Date now = new Date();
        filters[0] = new QFilter("opcondition.fformnumber", "=", formNumber);
        filters[1] = new QFilter("opcondition.fopkey", "=", opKey);
        filters[2] = new QFilter("fstarttime", "<", now);
        filters[3] = new QFilter("fendtime", ">", now);
        filters[4] = new QFilter("fisdelete", "=", false);
        filters[5] = new QFilter("fevent", "=", "op");
        filters[6] = new QFilter("opcondition.fappnumber", "=", appNumber);

        List<Object> pks = PushUtils.getOpEventMsgPkIds(formNumber, appNumber, opKey);
        if (pks == null || pks.isEmpty()) {
            return;
        }

        push(pks);
    }

    private void push(List<Object> pkIds) {
        IDataEntityType type = OrmUtils.getDataEntityType(OpPushMsgEntity.class);

        Object[] msgs = BusinessDataServiceHelper.load(pkIds.toArray(), type);
        // The ids already read by the current user are fetched once for the whole batch and
        // checked per message below.
        Set<String> read = PushUtils.getReadMsgByCurrentUser(pkIds);

        // One context is shared by every message pushed in this call, so all of them go to the
        // same user, session and language.
        SinglePushContext context = new SinglePushContext();
        context.setUserId(RequestContext.get().getCurrUserId());
        context.setSession(RequestContext.get().getGlobalSessionId());
        context.setPushLang(Lang.get());

        Date now = new Date();
        for (Object it : msgs) {
            OpPushMsgEntity messageInfo = (OpPushMsgEntity) it;
            // The window is checked again at push time against the loaded rows. Both bounds are
            // inclusive: a message whose start or end equals now is still shown.
            if (now.before(messageInfo.getStartTime()) || now.after(messageInfo.getEndTime())) {
                // 时间区间不符合
                continue;
            }
            if (!messageInfo.isRepeat() && read.contains(messageInfo.getId())) {
                // 已经阅读过
                continue;
            }

            MessageData data = new MessageData();

            List<OpPushMsgEntityL> locale = messageInfo.getLocaleEntitys();
            LocaleString title = new LocaleString();
            LocaleString content = new LocaleString();
            // Each locale row fills the same locale key in both title and content. A later row
            // with the same locale id overwrites an earlier one.
            for (OpPushMsgEntityL localeEntity : locale) {
                title.setItem(localeEntity.getLocaleid(), localeEntity.getTitle());
                content.setItem(localeEntity.getLocaleid(), localeEntity.getContent());
            }

            data.setTitle(title);
            data.setContent(content);
            // The stored notify type goes through MessageShowType, so an unknown code becomes
            // UNKOWN with an empty show type value.
            data.setShowType(MessageShowType.convertDBValue(messageInfo.getNotifyType()).getTypeValue());
            data.setPkId(messageInfo.getId());
            data.setUrl(messageInfo.getUrl());
            data.setMessageId(messageInfo.getMsgCenterId());

            // When no handler is returned for the data, the message is skipped without any log.
            IMessageHandler messageHandler = MessageHandlerFactory.getHandler(data);
            if (messageHandler != null) {
                messageHandler.push(context);
            }
        }
    }
}
