/*
 * Tests RedisThreadTraceHelper against the search fixture. queryData splits trace hits into
 * per-thread blocks with their Redis and DB counts, and filterLog keeps the blocks whose counts
 * reach a threshold.
 */
package kd.bos.form.plugin.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RedisThreadTraceHelperTest {
    private SearchFixture es;

    @BeforeEach
    void start() throws Exception {
        es = new SearchFixture();
    }

    @AfterEach
    void stop() {
        es.close();
    }

    @Test
    void queryDataSplitsBlocksAndFilterLogKeepsTheHeavyOnes() throws Exception {
        // Hit a holds two standard blocks and a jdbc line marked 2_. Hit c has no counts at all.
        // Hit d sits in an index that a blank index does not read.
        es.putTrace("c1-assistdiagnose-2026", "a", 1765872000000L,
            SearchFixture.block("t1", 1765872000001L, 120, 3) + SearchFixture.block("t2", 1765872000002L, 2, 80)
                + "2_[t3] jdbc:执行次数:7,总时间:1毫秒,平均时间:0毫秒");
        // same thread prefix as t1 in hit a: collapses into one block
        es.putTrace("c1-assistdiagnose-2026", "b", 1765872000003L, SearchFixture.block("t1", 1765872000009L, 1, 1));
        es.putTrace("c1-assistdiagnose-2026", "c", 1765872000004L, "no counts here");
        es.putTrace("other-index", "d", 1765872000005L, SearchFixture.block("t9", 1765872000001L, 500, 500));

        // Three blocks come back. Sorted by message, the first is a's t1 with 120/3 and a summary
        // line per counter, and the last has no counts, reported as 0/0.
        List<Map<String, Object>> blocks = RedisThreadTraceHelper.queryData("", "", -1);
        blocks.sort(Comparator.comparing(m -> m.get("message").toString()));
        assertEquals(3, blocks.size());
        Map<String, Object> first = blocks.get(0);
        assertEquals(120L, first.get("redismax"));
        assertEquals(3L, first.get("dbmax"));
        assertEquals("c1-assistdiagnose-2026", first.get("index"));
        assertEquals("RedisSessionCache:执行次数:120,总时间:9毫秒,平均时间:1毫秒\nDB:执行次数:3,总时间:5毫秒,平均时间:1毫秒\n", first.get("summary"));
        assertEquals(0L, blocks.get(2).get("redismax"));
        assertEquals(0L, blocks.get(2).get("dbmax"));

        // Threshold 80 keeps 120/3, and also 2/80, since a DB count equal to 80 is enough; 0/0 is
        // dropped. The kept rows stay in input order.
        List<Map<String, Object>> heavy = RedisThreadTraceHelper.filterLog(blocks, 80);
        assertEquals(List.of(120L, 2L), heavy.stream().map(m -> m.get("redismax")).collect(Collectors.toList()));
    }

    @Test
    void pagesBySearchAfterAndStopsAtTheLimit() throws Exception {
        for (int i = 0; i < 7; i++) {
            es.putTrace("x-assistdiagnose-1", "id" + i, 1765872000000L + i, SearchFixture.block("t" + i, 1765872000000L, i, 0));
        }
        // Page size 3 with limit -1 reads all 7 hits.
        assertEquals(7, RedisThreadTraceHelper.queryData("x-assistdiagnose-1", "执行次数", -1, 3).size());
        // the limit counts whole pages: 3 then 6 >= 4 stops
        List<Map<String, Object>> limited = RedisThreadTraceHelper.queryData("x-assistdiagnose-1", "执行次数", 4, 3);
        // id0, the oldest hit, is the one left out, so pages run newest first.
        assertEquals(List.of("id1", "id2", "id3", "id4", "id5", "id6"),
            limited.stream().map(m -> m.get("key").toString()).sorted().collect(Collectors.toList()));
    }
}
