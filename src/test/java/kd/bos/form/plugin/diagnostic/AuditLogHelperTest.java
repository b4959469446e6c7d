/*
 * Checks AuditLogHelper.queryData against the in-process search server. Each test indexes log
 * documents through put, calls queryData with an index and a row limit, and inspects the returned
 * rows, whose key is the document id. A blank index means today's index of the cluster named by
 * the clusterName property. The fixture is created before every test and closed after it, and
 * clusterName is cleared with it so a value set by one test does not reach the next.
 */
package kd.bos.form.plugin.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuditLogHelperTest {
    private static final String AUDIT = "kd.bos.audit.LogbackAuditLogger";
    private SearchFixture es;

    @BeforeEach
    void start() throws Exception {
        es = new SearchFixture();
    }

    @AfterEach
    void stop() {
        es.close();
        System.clearProperty("clusterName");
    }

    private void put(String index, String id, long millis, String message, String className, String level) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("@timestamp", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis)));
        doc.put("message", message);
        doc.put("className", className);
        doc.put("level", level);
        es.server.put(index, id, doc);
    }

    @Test
    void keepsAuditWarningsWithCountAndType() {
        long t = 1765872000000L;
        // Of the five hits only r and d come back. info fails the WARN level, other the audit
        // class name, and plain lacks 不达标. r's 重复12次 gives count 12 and its [redis] prefix logType
        // redis, while d's select text gives db and no count.
        put("c1-log-2026-12-16", "r", t, "[redis] get 不达标，重复12次", AUDIT, "WARN");
        put("c1-log-2026-12-16", "d", t + 1, "select 耗时不达标", AUDIT, "WARN");
        put("c1-log-2026-12-16", "info", t + 2, "select 耗时不达标", AUDIT, "INFO");
        put("c1-log-2026-12-16", "other", t + 3, "select 耗时不达标", "kd.bos.Other", "WARN");
        put("c1-log-2026-12-16", "plain", t + 4, "ok", AUDIT, "WARN");

        Map<Object, Map<String, Object>> byKey = AuditLogHelper.queryData("c1-log-2026-12-16", -1).stream()
            .collect(Collectors.toMap(m -> m.get("key"), m -> m));
        assertEquals(2, byKey.size());
        assertEquals(12L, byKey.get("r").get("count"));
        assertEquals("redis", byKey.get("r").get("logType"));
        assertEquals("db", byKey.get("d").get("logType"));
        assertFalse(byKey.get("d").containsKey("count"));
        assertEquals("c1-log-2026-12-16", byKey.get("d").get("index"));
    }

    @Test
    void pagesInWholePagesOf500UpToTheLimit() {
        for (int i = 0; i < 1100; i++) {
            put("big", "w" + i, 1765872000000L + i * 1000L, "不达标", AUDIT, "WARN");
        }
        // Limit -1 reads all 1100 hits. With limit 600 the first page of 500 is under the limit,
        // so a second is read, and 1000 ≥ 600 then stops it.
        assertEquals(1100, AuditLogHelper.queryData("big", -1).size());
        Collection<Map<String, Object>> limited = AuditLogHelper.queryData("big", 600);
        assertEquals(1000, limited.size());
        // hits sharing a timestamp across a page boundary are all read
        for (int i = 0; i < 600; i++) {
            // i / 3 puts three hits on each second, so the page boundary at 500 splits hits 498,
            // 499 and 500, which share second 166. All 600 must still come back.
            put("ties", "t" + i, 1765872000000L + i / 3 * 1000L, "不达标", AUDIT, "WARN");
        }
        assertEquals(600, AuditLogHelper.queryData("ties", -1).size());
    }

    @Test
    void blankIndexReadsTodaysClusterIndex() {
        System.setProperty("clusterName", "c9");
        // Only today's c9 index is read. The 2000-01-01 index of the same cluster is ignored.
        put("c9-log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "today", 1765872000000L, "不达标", AUDIT, "WARN");
        put("c9-log-2000-01-01", "old", 1765872000000L, "不达标", AUDIT, "WARN");
        Collection<Map<String, Object>> rows = AuditLogHelper.queryData("", -1);
        assertEquals("today", rows.iterator().next().get("key"));
        assertEquals(1, rows.size());
    }
}
