/*
 * Checks that RedisThreadTraceSchedule, given index pattern, keyword, limit and page size as
 * string parameters, stores each trace block it finds as a row of t_thread_trace_log. The table is
 * emptied before and after each test, so rows() sees only this run.
 */
package kd.bos.form.plugin.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class RedisThreadTraceScheduleTest {
    private SearchFixture es;

    @BeforeEach
    void start() throws Exception {
        es = new SearchFixture();
        DB.execute(DBRoute.log, "delete from t_thread_trace_log");
    }

    @AfterEach
    void stop() {
        es.close();
        DB.execute(DBRoute.log, "delete from t_thread_trace_log");
    }

    /**
     * Ordered by fredismax, so the 1/0 block comes first.
     */
    private static List<Object[]> rows() {
        return DB.query(DBRoute.log, "select fkey, finstanceid, fredismax, fdbmax, ftimestamp, fmessage from t_thread_trace_log order by fredismax",
            rs -> {
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new Object[] {rs.getString(1), rs.getString(2), rs.getLong(3), rs.getLong(4), rs.getTimestamp(5), rs.getString(6)});
                }
                return rows;
            });
    }

    @Test
    void storesEveryBlockWithoutThreshold() {
        // A block with only 1/0 is stored too, since the schedule applies no count threshold.
        es.putTrace("c1-assistdiagnose-2026", "a", 1765872000000L,
            SearchFixture.block("t1", 1765872000001L, 1, 0) + SearchFixture.block("t2", 1765872000002L, 40, 6));
        new RedisThreadTraceSchedule().execute(RequestContext.get(),
            Map.of("index", "c1-assistdiagnose-*", "keyword", "执行次数", "limit", "-1", "size", "50"));
        List<Object[]> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("a", rows.get(0)[0]);
        assertEquals("inst-a", rows.get(0)[1]);
        assertEquals(1L, rows.get(0)[2]);
        assertEquals(40L, rows.get(1)[2]);
        assertEquals(6L, rows.get(1)[3]);
        // ftimestamp is the hit's timestamp, not the block's own time. fmessage is the block text
        // unchanged.
        assertEquals(new Timestamp(1765872000000L), rows.get(1)[4]);
        assertEquals(SearchFixture.block("t2", 1765872000002L, 40, 6), rows.get(1)[5]);
    }
}
