/*
 * Runs the job that pulls product push messages from a local PushMessageServer into the sys tables
 * and purges old ones. setUp gives the server one app, one user and messages for two accounts on
 * several days. It also stores two earlier messages that ended 20 and 10 days ago, plus a push
 * record for 3000. configure writes the tenant's "bos.poamsg.config" pointing at the server. The
 * tests check which messages are pulled and how they are stored, that the modify time of row 1
 * starts the next window, that a missing config still purges, and that a refused login throws
 * before the purge.
 */
package kd.bos.form.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.outside.PushMessageServer;
import kd.bos.session.SystemPropertyUtils;

class GetProductPushMessageTaskTest {
    private PushMessageServer server;

    @BeforeEach
    void setUp() throws Exception {
        PushTestHost.reset();
        server = new PushMessageServer();
        server.addApp("app1", "secret1");
        server.addUser("13800000000");
        String today = LocalDate.now().toString();
        // Only 3001 and 3002 are today's action messages for this account. 3003 is a schedule
        // message, 3004 is three days old and 3005 belongs to another account.
        server.addMessage("account", today, productMessage("3001", "action", "showNotification", "新功能"));
        server.addMessage("account", today, productMessage("3002", "action", "showNotification", "重发的旧消息"));
        server.addMessage("account", today, productMessage("3003", "schedule", "showModal", "定时消息"));
        server.addMessage("account", LocalDate.now().minusDays(3).toString(), productMessage("3004", "action", "showModal", "三天前"));
        server.addMessage("other", today, productMessage("3005", "action", "showModal", "别的账套"));
        // stored before the run: 3000 ended 20 days ago, 3002 ended 10 days ago
        endedDaysAgo(PushTestHost.message("3000", "1", false, null, "demo_bill", "save", "demo").getId(), 20);
        endedDaysAgo(PushTestHost.message("3002", "1", false, null, "demo_bill", "save", "demo").getId(), 10);
        // The push record for 3000 is expected to go with 3000 when the purge removes it.
        MessageData data = new MessageData();
        data.setPkId("3000");
        new PushMessageDao().insertPushRecord(1L, data);
    }

    @AfterEach
    void tearDown() {
        server.close();
        SystemPropertyUtils.setProptyByTenant("bos.poamsg.config", null, RequestContext.get().getTenantId());
        PushTestHost.reset();
    }

    /**
     * Builds a message shaped as the server returns it. messageRule holds the type, a seven-day
     * window from now, readOnce and one pushRule for demo_bill/save/demo. messageData holds the
     * title, content derived from the title, a URL ending in the id, and the position.
     */
    private static Map<String, Object> productMessage(String id, String type, String position, String title) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> rule = new HashMap<>();
        rule.put("type", type);
        rule.put("startTime", df.format(new Date()));
        rule.put("endTime", df.format(new Date(System.currentTimeMillis() + 7 * PushTestHost.DAY)));
        rule.put("readOnce", true);
        Map<String, Object> pushRule = new HashMap<>();
        pushRule.put("form", "demo_bill");
        pushRule.put("operate", "save");
        pushRule.put("app", "demo");
        rule.put("pushRule", Collections.singletonList(pushRule));
        Map<String, Object> data = new HashMap<>();
        data.put("title", title);
        data.put("content", title + "的内容");
        data.put("url", "https://example.org/" + id);
        data.put("position", position);
        Map<String, Object> message = new HashMap<>();
        message.put("id", id);
        message.put("messageRule", rule);
        message.put("messageData", data);
        return message;
    }

    /**
     * Moves a stored message's end time back by the given number of days, which decides whether
     * the purge removes it.
     */
    private static void endedDaysAgo(String id, int days) {
        DB.execute(DBRoute.of("sys"), "update T_FRAME_OPPUSHMSG set fendtime = ? where fid = ?",
                new Object[] {new Date(System.currentTimeMillis() - days * PushTestHost.DAY), id});
    }

    /**
     * Points domainUrl at the local server, with the app, phone and secret set up in setUp. Only
     * the secret varies between tests, and "wrong" makes the login fail.
     */
    private void configure(String secret) {
        Map<String, Object> config = new HashMap<>();
        config.put("domainUrl", server.getUrl());
        config.put("app", "app1");
        config.put("appSecret", secret);
        config.put("phone", "13800000000");
        config.put("accountId", "login-account");
        config.put("tenantId", "login-tenant");
        SystemPropertyUtils.setProptyByTenant("bos.poamsg.config", JSON.toJSONString(config), RequestContext.get().getTenantId());
    }

    /**
     * Returns the distinct fids, sorted and joined with commas, or "" for an empty table, so a
     * whole table can be compared in one string.
     */
    private static String ids(String table) {
        return DB.query(DBRoute.of("sys"), "select distinct fid from " + table + " order by fid", null, rs -> {
            StringBuilder ids = new StringBuilder();
            while (rs.next()) {
                ids.append(ids.length() == 0 ? "" : ",").append(rs.getString(1));
            }
            return ids.toString();
        });
    }

    /**
     * Gives the first column of the first row, or null when there is no row.
     */
    private static String column(String sql, Object... params) {
        return DB.query(DBRoute.of("sys"), sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void pullsTodaysMessagesAndPurgesOldOnes() {
        configure("secret1");
        new GetProductPushMessageTask().execute(RequestContext.get(), new HashMap<>());
        // 3001 and 3002 are pulled, and 3000, which ended 20 days ago, is purged while 3002, which
        // ended 10 days ago, stays. Row 1 is written by the run itself.
        assertEquals("1,3001,3002", ids("T_FRAME_OPPUSHMSG"));
        assertEquals("3001,3002", ids("T_FRAME_OPPUSHMSG_L"));
        assertEquals("3001,3002", ids("T_FRAME_OPPUSHCONDITION"));
        assertEquals("", ids("T_FRAME_PUSHRECORD"));
        assertEquals("新功能", column("select ftitle from T_FRAME_OPPUSHMSG_L where fid = '3001'"));
        // For 3002, which was stored before the run, the expected title is not the one the server
        // sent.
        assertEquals("标题3002", column("select ftitle from T_FRAME_OPPUSHMSG_L where fid = '3002'"));
        assertEquals("2|1|0|poa|https://example.org/3001", column(
                "select concat_ws('|', ftype, fnotifytype, frepeat, fbizapp, furl) from T_FRAME_OPPUSHMSG where fid = '3001'"));
        assertEquals("demo_bill/save/demo", column(
                "select concat_ws('/', fformnumber, fopkey, fappnumber) from T_FRAME_OPPUSHCONDITION where fid = '3001'"));
        // Row 1 has bizapp sys and type -1, which sets it apart from the pulled messages.
        assertEquals("sys|-1", column("select concat_ws('|', fbizapp, ftype) from T_FRAME_OPPUSHMSG where fid = '1'"));
    }

    @Test
    void theSyncPointStartsTheNextWindow() {
        configure("secret1");
        // Row 1's modify time is moved three days back, and the run then also pulls 3004 from
        // three days ago, so that time starts the window.
        PushTestHost.message("1", "1", false, null, "x", "x", "x");
        DB.execute(DBRoute.of("sys"), "update T_FRAME_OPPUSHMSG set fmodifytime = ? where fid = '1'",
                new Object[] {new Date(System.currentTimeMillis() - 3 * PushTestHost.DAY)});
        new GetProductPushMessageTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("1,3001,3002,3004", ids("T_FRAME_OPPUSHMSG"));
    }

    @Test
    void blankConfigPullsNothingButStillPurges() {
        // No config is set, so nothing is pulled, yet 3000 and its push record are still purged.
        new GetProductPushMessageTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("3002", ids("T_FRAME_OPPUSHMSG"));
        assertEquals("", ids("T_FRAME_PUSHRECORD"));
    }

    @Test
    void refusedLoginStopsTheRunBeforeThePurge() {
        configure("wrong");
        assertThrows(KDException.class, () -> new GetProductPushMessageTask().execute(RequestContext.get(), new HashMap<>()));
        // After the exception, both 3000 and its push record remain, which shows the purge comes
        // after the login.
        assertEquals(Arrays.asList("3000,3002", "3000"), Arrays.asList(ids("T_FRAME_OPPUSHMSG"), ids("T_FRAME_PUSHRECORD")));
    }
}
