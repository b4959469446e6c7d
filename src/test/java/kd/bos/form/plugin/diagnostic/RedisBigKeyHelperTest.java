/*
 * Runs RedisBigKeyHelper against a real redis-server from RedisFixture. getAll takes a key
 * pattern, a size threshold in bytes, a key cap and the number of items to show per key. It
 * returns one parent row for each matching key at or over the threshold, plus up to that many
 * child rows. fill creates three keys of 20 values of about 200 bytes, two small keys under the
 * same prefix and one big key outside the pattern, so thresholds and the pattern can be checked by
 * counting rows. One test disables MEMORY to force the fallback sizing path.
 */
package kd.bos.form.plugin.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.plugin.diagnostic.RedisBigKeyHelper.ItemObject;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

class RedisBigKeyHelperTest {
    /**
     * 200-character values push each 20-entry collection past 1024 bytes, while the two-member set
     * and the "x" string stay far below.
     */
    private static final String LONG_TEXT = "v".repeat(200);

    private static void fill(Jedis jedis) {
        for (int i = 0; i < 20; i++) {
            jedis.hset("big:h", "f" + i, LONG_TEXT + i);
            jedis.rpush("big:l", LONG_TEXT + i);
            jedis.zadd("big:z", i, LONG_TEXT + i);
        }
        // Only big:h gets a TTL, so the tests can compare a 1000-second expiry with the -1 of a
        // key that has none.
        jedis.expire("big:h", 1000);
        jedis.sadd("big:set", "a", "b");
        jedis.set("big:s", "x");
        jedis.hset("other:h", "f", LONG_TEXT);
    }

    /**
     * Renders rows as parent/key:type and sorts them, so assertions do not depend on the order
     * getAll returns.
     */
    private static String rows(List<ItemObject> items) {
        return items.stream().map(o -> o.getParent() + "/" + o.getKey() + ":" + o.getKeyType()).sorted().collect(Collectors.joining(","));
    }

    @Test
    void getAllReportsBigKeysByMemoryUsageWithTheirItems() throws Exception {
        try (RedisFixture redis = new RedisFixture(); Jedis jedis = redis.client()) {
            fill(jedis);
            // Threshold 1024, no cap and 2 items per key: big:h, big:l and big:z each give 1
            // parent plus 2 children, 9 rows in all.
            List<ItemObject> items = RedisBigKeyHelper.getAll("big:*", 1024, -1, 2);
            // each big key (set, string and other:h are under 1K or unmatched) with its first two items
            assertEquals(Map.of("big:h", 3L, "big:l", 3L, "big:z", 3L),
                items.stream().collect(Collectors.groupingBy(ItemObject::getParent, Collectors.counting())));
            // The list parent row is typed list, and its children are keyed by position 0 and 1
            // and typed string.
            assertEquals("big:l/0:string,big:l/1:string,big:l/big:l:list",
                rows(items.stream().filter(o -> "big:l".equals(o.getParent())).collect(Collectors.toList())));
            // Parent rows are the ones whose key equals their parent.
            Map<String, ItemObject> parents = items.stream().filter(o -> o.getKey().equals(o.getParent()))
                .collect(Collectors.toMap(ItemObject::getKey, o -> o));
            assertEquals(jedis.memoryUsage("big:l"), parents.get("big:l").getSize());
            assertEquals(20L, parents.get("big:h").getCount());
            assertTrue(parents.get("big:h").getTtl() > 0 && parents.get("big:h").getTtl() <= 1000);
            assertEquals(-1L, parents.get("big:l").getTtl());
            // children: hash fields by name, list items by position
            assertTrue(jedis.hexists("big:h", items.stream().filter(o -> "big:h".equals(o.getParent()) && !"big:h".equals(o.getKey()))
                .findFirst().get().getKey()));

            // With no items per key only the 3 parents remain. With threshold 0 all 5 big:* keys
            // qualify.
            assertEquals(3, RedisBigKeyHelper.getAll("big:*", 1024, -1, 0).size());
            assertEquals(5, RedisBigKeyHelper.getAll("big:*", 0, -1, 0).size());
        }
    }

    @Test
    void scanStopsAfterTheKeyCap() throws Exception {
        try (RedisFixture redis = new RedisFixture(); Jedis jedis = redis.client()) {
            // Pipelined so the 3000 SETs go out without a round trip each.
            Pipeline pipeline = jedis.pipelined();
            for (int i = 0; i < 3000; i++) {
                pipeline.set("k" + i, "v");
            }
            pipeline.sync();
            assertEquals(3000, RedisBigKeyHelper.getAll("k*", 0, -1, 0).size());
            // Only bounds are asserted, because how many keys one SCAN call returns varies.
            int capped = RedisBigKeyHelper.getAll("k*", 0, 500, 0).size();
            assertTrue(capped > 0 && capped < 3000, "one SCAN call: " + capped);
        }
    }

    @Test
    void withoutMemoryUsageSizesAreMeasuredFromTheValues() throws Exception {
        // Renaming MEMORY to an empty name disables the command, so the helper must size keys by
        // reading their values.
        try (RedisFixture redis = new RedisFixture("--rename-command", "MEMORY", ""); Jedis jedis = redis.client()) {
            fill(jedis);
            List<ItemObject> items = RedisBigKeyHelper.getAll("big:*", 0, -1, 1);
            Map<String, ItemObject> parents = items.stream().filter(o -> o.getKey().equals(o.getParent()))
                .collect(Collectors.toMap(ItemObject::getKey, o -> o));
            assertEquals(Set.of("big:h", "big:l", "big:z", "big:set", "big:s"), parents.keySet());
            // a string counts as one item on this path
            assertEquals(1L, parents.get("big:s").getCount());
            assertEquals(20L, parents.get("big:z").getCount());
            assertTrue(parents.get("big:h").getSize() > parents.get("big:s").getSize());
            // 5 parents plus one child each for big:h, big:l and big:z make 8. The set and the
            // string get no child row here.
            assertEquals(8, items.size());
        }
    }

    @Test
    void readsAndDeletesOneKey() throws Exception {
        try (RedisFixture redis = new RedisFixture(); Jedis jedis = redis.client()) {
            fill(jedis);
            // The second argument picks a hash field by name, and the key's own name returns the
            // whole hash. For a list, a position or "all" is used; zset entry 4 comes back as a
            // one-member set, and "" returns the set's members.
            assertEquals(LONG_TEXT + 3, RedisBigKeyHelper.getCacheValueByKey("big:h", "f3"));
            assertEquals(20, ((Map<?, ?>)RedisBigKeyHelper.getCacheValueByKey("big:h", "big:h")).size());
            assertEquals(LONG_TEXT + 2, RedisBigKeyHelper.getCacheValueByKey("big:l", "2"));
            assertEquals(20, ((List<?>)RedisBigKeyHelper.getCacheValueByKey("big:l", "all")).size());
            assertEquals(Set.of(LONG_TEXT + 4), RedisBigKeyHelper.getCacheValueByKey("big:z", "4"));
            // The string is read through the three-argument overload.
            assertEquals("x", RedisBigKeyHelper.getCacheValueByKey("big:s", "string", ""));
            assertEquals(Set.of("a", "b"), RedisBigKeyHelper.getCacheValueByKey("big:set", ""));
            RedisBigKeyHelper.remove("big:s");
            assertFalse(jedis.exists("big:s"));
        }
    }
}
