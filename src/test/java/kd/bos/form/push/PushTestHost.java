/*
 * Resets and seeds the shared state the push tests run against: the four push tables, the ORM
 * cache of push messages, user parameter rows in the memory store, and the recorders of
 * notifications, events, publishes, websocket ids and page caches. Tests call reset before and
 * after each case, seed messages and user switches, and read push records back by key. The
 * message-center service is fetched again on every reset, so the static field is usable only after
 * one.
 */
package kd.bos.form.push;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.LongProp;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.api.IMessageCenterServiceImpl;

/** The stand-in host of the push tests: push tables, caches and recorders emptied. */
final class PushTestHost {
    /**
     * One day in milliseconds, 86,400,000, the width of each side of a message's validity window.
     */
    static final long DAY = 24L * 3600 * 1000;
    static IMessageCenterServiceImpl messageCenter;

    private PushTestHost() {
    }

    static void reset() {
        RequestContext.reset();
        // Fetched again after the request context reset so tests read the readers of the service
        // currently in use.
        messageCenter = (IMessageCenterServiceImpl)ServiceFactory.getService(IMessageCenterService.class);
        for (String table : new String[] {"T_FRAME_OPPUSHMSG", "T_FRAME_OPPUSHMSG_L", "T_FRAME_OPPUSHCONDITION", "T_FRAME_PUSHRECORD"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
        // Evicts cached push messages, which would otherwise outlive the rows deleted above and
        // still match in the next test.
        new DataEntityCacheManager(OrmUtils.getDataEntityType(OpPushMsgEntity.class)).removeByDt();
        // Deletes, by primary key, every row receiveMessages saved.
        for (DynamicObject row : MemoryStore.query("bos_user_params_config")) {
            MemoryStore.delete("bos_user_params_config", row.getPkValue());
        }
        NotificationServiceHelper.clear();
        EventServiceHelper.clear();
        PushMessagePublisher.clear();
        WebSocketIdReader.clear();
        RootPageCache.clear();
    }

    /** A push message for one form/operation/app, valid from yesterday to tomorrow, with a zh_CN title and content. */
    static OpPushMsgEntity message(String id, String notifyType, boolean repeat, String url, String form, String op, String app) {
        OpPushMsgEntity msg = new OpPushMsgEntity();
        // The id must be numeric: it is parsed below, and a non-number throws
        // NumberFormatException.
        msg.setId(id);
        msg.setType("2");
        msg.setEnable(true);
        msg.setRepeat(repeat);
        msg.setNotifyType(notifyType);
        msg.setUrl(url);
        // The message-center id is ten times the key, so "1001" gives 10010, the value tests use
        // for readers and fmsgid.
        msg.setMsgCenterId(Long.parseLong(id) * 10);
        // From now minus one day to now plus one day, so the message is in force whenever a test
        // runs.
        msg.setStartTime(new Date(System.currentTimeMillis() - DAY));
        msg.setEndTime(new Date(System.currentTimeMillis() + DAY));
        OpConditionEntry condition = new OpConditionEntry();
        condition.setFormNumber(form);
        condition.setOpKey(op);
        condition.setAppNumber(app);
        msg.getOpConditions().add(condition);
        OpPushMsgEntityL text = new OpPushMsgEntityL();
        text.setLocaleid("zh_CN");
        text.setTitle("标题" + id);
        text.setContent("内容" + id);
        msg.getLocaleEntitys().add(text);
        BusinessDataServiceHelper.save(OrmUtils.getDataEntityType(OpPushMsgEntity.class), new Object[] {msg});
        return msg;
    }

    /** The user's "receive messages" switch (bos_user_params_config). */
    static void receiveMessages(long userId, boolean on) {
        MainEntityType type = new MainEntityType("bos_user_params_config");
        type.addProperty(new LongProp("userid"));
        type.addProperty(new BooleanProp("receivemessage"));
        DynamicObject row = new DynamicObject(type);
        row.set("userid", userId);
        row.set("receivemessage", on);
        // The row stays in the memory store until the next reset deletes it.
        MemoryStore.save(row);
    }

    /** The push record row of a key (column names in lower case), or null. */
    static Map<String, Object> record(String pkid) {
        // Only the first matching row is read; keys are lower-cased labels so lookups such as
        // "fack" work whatever case the database reports.
        return DB.query(DBRoute.of("sys"), "select * from T_FRAME_PUSHRECORD where fpkid = ?", new Object[] {pkid}, rs -> {
            if (!rs.next()) {
                return null;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            return row;
        });
    }

    /**
     * Returns the first column of the first row as an int, or 0 when the query yields no row.
     */
    static int count(String sql, Object... params) {
        return DB.query(DBRoute.of("sys"), sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }
}
