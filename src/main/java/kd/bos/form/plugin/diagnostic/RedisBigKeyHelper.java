/*
 * Scans Redis keys matching a pattern and reports those whose size reaches a byte threshold,
 * optionally with per-element rows, plus helpers that read or delete one key. getAll collects keys
 * with SCAN and probes once whether MEMORY USAGE works. It then sizes every key either through
 * that command or by fetching the value and measuring its Java object size. Both paths append a
 * parent ItemObject and, when itemLimit is positive, child ItemObjects for hash fields or
 * list/zset elements into one shared list. Each public method opens its own connection through
 * RedisConn and closes it when done.
 */
package kd.bos.form.plugin.diagnostic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

class RedisBigKeyHelper {
    private static Log logger = LogFactory.getLog(RedisBigKeyHelper.class);

    /**
     * Byte units used by getFormatValue.
     */
    private static final double ONE_K = 1024.0;
    private static final double ONE_M = 1024.0 * 1024.0;

    /**
     * Counts elements of an already fetched value: a string counts as one, a collection or map by
     * its size, and anything else, including the null given for unknown types, as zero.
     */
    private static Integer getCacheItemCount(Object value) {
        if (value instanceof String) {
            return 1;
        } else if (value instanceof Collection) {
            return ((Collection) value).size();
        } else if (value instanceof Map) {
            return ((Map) value).size();
        }
        return 0;
    }

    /**
     * Asks Redis for the element count by type without fetching values; unlike the overload above,
     * a string reports 0.
     */
    private static Long getCacheItemCount(Jedis jedis, String keyType, String key) {
        if ("string".equalsIgnoreCase(keyType)) {
            return 0L;
        } else if ("hash".equalsIgnoreCase(keyType)) {
            return jedis.hlen(key);
        } else if ("list".equalsIgnoreCase(keyType)) {
            return jedis.llen(key);
        } else if ("set".equalsIgnoreCase(keyType)) {
            return jedis.scard(key);
        } else if ("zset".equalsIgnoreCase(keyType)) {
            return jedis.zcard(key);
        }
        return 0L;
    }

    /**
     * Reads the whole value with one command chosen by TYPE and pairs it with that type; range 0
     * to -1 returns every element, and an unknown type leaves the value null.
     */
    private static Tuple<Object, String> getCacheValue(Jedis jedis, String key) {
        Object value = null;
        String type = jedis.type(key);
        if ("string".equalsIgnoreCase(type)) {
            value = jedis.get(key);
        } else if ("hash".equalsIgnoreCase(type)) {
            value = jedis.hgetAll(key);
        } else if ("list".equalsIgnoreCase(type)) {
            value = jedis.lrange(key, 0, -1);
        } else if ("set".equalsIgnoreCase(type)) {
            value = jedis.smembers(key);
        } else if ("zset".equalsIgnoreCase(type)) {
            value = jedis.zrange(key, 0, -1);
        }
        return new Tuple<>(value, type);
    }

    /**
     * The lrange and zrange end index is inclusive, so itemLimit 10 reads up to 11 elements; the
     * child loop still stops at 10. Hash and set values are read whole, and this switch matches
     * type names case-sensitively.
     */
    private static Object getCacheValueByLimit(Jedis jedis, String parentKey, String keyType, long itemLimit) {
        switch (keyType) {
            case "hash":
                return jedis.hgetAll(parentKey);
            case "list":
                return jedis.lrange(parentKey, 0, itemLimit);
            case "set":
                return jedis.smembers(parentKey);
            case "zset":
                return jedis.zrange(parentKey, 0, itemLimit);
            case "string":
                return jedis.get(parentKey);
            default:
                return null;
        }
    }

    /**
     * Example: 1572864 bytes gives 1.50M and 2048 gives 2.00K; anything under one megabyte is
     * shown in K.
     */
    public static String getFormatValue(long sizeValue) {
        if (sizeValue >= ONE_M) {
            return String.format("%.2f", sizeValue / ONE_M) + "M";
        } else {
            return String.format("%.2f", sizeValue / ONE_K) + "K";
        }
    }

    /**
     * Adds up to itemLimit child rows after the parent row: hash fields keep their field name as
     * key, while list and zset elements get their position 0, 1, 2 as key. Each child is sized by
     * the Java object size of its string, and sets and strings add no children.
     */
    private static void addItemValueForCalculator(List<ItemObject> list, String key, String keyType, Object value, Integer itemLimit) {
        if ("hash".equalsIgnoreCase(keyType)) {
            int i = 0;
            for (Map.Entry<String, String> item :( (Map<String, String>) value).entrySet()) {
                if (i >= itemLimit) {
                    return;
                }
                ItemObject childItemObject = new ItemObject();
                childItemObject.setParent(key);
                childItemObject.setParentKeyType(keyType);
                childItemObject.setKey(item.getKey());
                childItemObject.setKeyType("string");
                childItemObject.setSize(getObjectSize(item.getValue()));
                list.add(childItemObject);
                i++;
            }
        } else if ("list".equalsIgnoreCase(keyType) || "zset".equalsIgnoreCase(keyType)) {
            int i = 0;
            for (String item : (Collection<String>) value) {
                if (i >= itemLimit) {
                    return;
                }
                ItemObject childItemObject = new ItemObject();
                childItemObject.setParent(key);
                childItemObject.setParentKeyType(keyType);
                childItemObject.setKeyType("string");
                childItemObject.setKey(i + "");
                childItemObject.setSize(getObjectSize(item));
                list.add(childItemObject);
                i++;
            }
        }
    }

    /**
     * Builds the same child rows as addItemValueForCalculator from the value read by
     * getCacheValueByLimit; child sizes are still Java object sizes, not Redis memory.
     */
    private static void addItemValueForMemoryUsage(List<ItemObject> list, String key, String keyType, Object value, Integer itemLimit) {
        if ("hash".equalsIgnoreCase(keyType)) {
            int i = 0;
            for (Map.Entry<String, String> item : ((Map<String, String>) value).entrySet()) {
                if (i >= itemLimit) {
                    return;
                }
                ItemObject childItemObject = new ItemObject();
                childItemObject.setParent(key);
                childItemObject.setParentKeyType(keyType);
                childItemObject.setKey(item.getKey());
                childItemObject.setKeyType("string");
                childItemObject.setSize(getObjectSize(item.getValue()));
                list.add(childItemObject);
                i++;
            }
        } else if ("list".equalsIgnoreCase(keyType) || "zset".equalsIgnoreCase(keyType)) {
            int i = 0;
            for (String item : ((Collection<String>) value)) {
                if (i >= itemLimit) {
                    return;
                }
                ItemObject childItemObject = new ItemObject();
                childItemObject.setParent(key);
                childItemObject.setParentKeyType(keyType);
                childItemObject.setKeyType("string");
                childItemObject.setKey(i + "");
                childItemObject.setSize(getObjectSize(item));
                list.add(childItemObject);
                i++;
            }
        }
    }

    // 计算一系列数据，这个不够准确
    private static void getAllDataByCalculator(Jedis jedis, String key, long limitSize, int itemLimit, List<ItemObject> valueList) {
        // Every scanned key is fetched in full before the size test on this path.
        Tuple<Object, String> cacheValue = getCacheValue(jedis, key);
        long ttl = jedis.ttl(key);
        Object value = cacheValue.item1;
        String keyType = cacheValue.item2;
        // The JVM footprint of the decoded value, not the bytes Redis holds.
        long size = getObjectSize(value);
        if (size >= limitSize) {
            // The parent row names the key as its own parent and records type, element count and
            // TTL.
            ItemObject itemObject = new ItemObject();
            itemObject.setParent(key);
            itemObject.setParentKeyType(keyType);
            itemObject.setKey(key);
            itemObject.setKeyType(keyType);
            itemObject.setSize(size);
            itemObject.setCount(Long.valueOf(getCacheItemCount(value)));
            itemObject.setTtl(ttl);
            valueList.add(itemObject);
            // An itemLimit of zero or less yields only the parent row.
            if (itemLimit > 0) {
                addItemValueForCalculator(valueList, key, keyType, value, itemLimit);
            }
        }
    }

    // 使用 memory usage命令获取大小
    private static void getAllDataByMemoryUsage(Jedis jedis, String key, long limitSize, int itemLimit, List<ItemObject> valueList) {
        // MEMORY USAGE reports the bytes Redis holds, so values are fetched only for keys at or
        // above limitSize and only when child rows are wanted.
        long size = jedis.memoryUsage(key);
        String keyType = jedis.type(key);
        long ttl = jedis.ttl(key);
        if (size >= limitSize) {
            ItemObject itemObject = new ItemObject();
            itemObject.setParent(key);
            itemObject.setParentKeyType(keyType);
            itemObject.setKey(key);
            itemObject.setKeyType(keyType);
            itemObject.setSize(size);
            itemObject.setCount(getCacheItemCount(jedis, keyType, key));
            itemObject.setTtl(ttl);
            valueList.add(itemObject);
            if (itemLimit > 0) {
                Object value = getCacheValueByLimit(jedis, key, keyType, itemLimit);
                // A type not handled by getCacheValueByLimit gives null, and such keys get no
                // children.
                if (value != null) {
                    addItemValueForMemoryUsage(valueList, key, keyType, value, itemLimit);
                }
            }
        }
    }

    /**
     * Reads the value for a known parent type over a short-lived connection closed by
     * try-with-resources.
     */
    public static Object getCacheValueByKey(String parentKey, String parentKeyType, Object itemKey) {
        try (Jedis jedis = new RedisConn().getConn()) {
            return getCacheValueByKey(jedis, parentKey, parentKeyType, itemKey);
        }
    }

    /**
     * Loads ObjectSizeCalculator by reflection and calls its static getObjectSize; any reflection
     * failure is rethrown unchecked and, within getAll, caught and logged for that key.
     */
    private static long getObjectSize(Object item) {
        try {
            Class classIns = Class.forName("jdk.nashorn.internal.ir.debug.ObjectSizeCalculator");
            Method method = classIns.getMethod("getObjectSize", Object.class);
            return (long) method.invoke(classIns, item);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * itemKey picks what to read, matching the child keys built above. For a hash, a blank key or
     * the parent name returns the whole map, otherwise one field; a numeric key reads that list
     * index or zset range i to i, otherwise the whole list or zset. Sets and strings always
     * return the whole value.
     */
    private static Object getCacheValueByKey(Jedis jedis, String parentKey, String parentKeyType, Object itemKey) {
        switch (parentKeyType) {
            case "hash":
                if (parentKey.equalsIgnoreCase(itemKey.toString()) || StringUtils.isBlank(itemKey.toString())) {
                    return jedis.hgetAll(parentKey);
                } else {
                    return jedis.hget(parentKey, itemKey.toString());
                }
            case "list":
                try {
                    return jedis.lindex(parentKey, Integer.parseInt(itemKey.toString()));
                } catch (NumberFormatException ex) {
                    return jedis.lrange(parentKey, 0, -1);
                }
            case "set":
                return jedis.smembers(parentKey);
            case "zset":
                try {
                    long index = Long.parseLong(itemKey.toString());
                    return jedis.zrange(parentKey, index, index);
                } catch (NumberFormatException ex) {
                    return jedis.zrange(parentKey, 0, -1);
                }
            case "string":
                return jedis.get(parentKey);
            default:
                return null;
        }
    }

    /**
     * TYPE is looked up first, so callers need only the key.
     */
    public static Object getCacheValueByKey(String parentKey, Object itemKey) {
        try (Jedis jedis = new RedisConn().getConn()) {
            String type = jedis.type(parentKey);
            return getCacheValueByKey(jedis, parentKey, type, itemKey);
        }
    }

    /**
     * pattern is a SCAN MATCH glob, limitSize the byte threshold, cacheItemSize a cap on scanned
     * keys with -1 meaning all, and itemLimit the child rows per key.
     */
    public static List<ItemObject> getAll(String pattern, long limitSize, long cacheItemSize, int itemLimit) {
        List<ItemObject> valueList = new ArrayList<>();
        try (Jedis jedis = new RedisConn().getConn()) {
            List<String> scanList = new LinkedList<>();
            ScanParams scanParams = new ScanParams();
            scanParams.match(String.format("%s", pattern));
            String cursor = "0";
            int scanSize = 500;
            scanParams.count(scanSize);
            int count = 0;
            // count grows by the COUNT hint, not by keys returned, so cacheItemSize 1200 allows at
            // most three SCAN calls.
            while (cacheItemSize == -1 || count < cacheItemSize) {
                count += scanSize;
                ScanResult<String> scanResult = jedis.scan(cursor, scanParams);
                scanList.addAll(scanResult.getResult());
                // A returned cursor of 0 means the whole keyspace has been iterated.
                if (ScanParams.SCAN_POINTER_START.equals(scanResult.getCursor())) {
                    break;
                }
                cursor = scanResult.getCursor();
            }
            if (scanList.size() > 0) {
                // 检测是否支持 memory usage命令
                boolean isSupportMemoryUsage = true;
                // The first key is probed once; if the command fails, every key falls back to
                // fetching and measuring in the JVM.
                try {
                    jedis.memoryUsage(scanList.get(0));
                } catch (Exception ex) {
                    isSupportMemoryUsage = false;
                    logger.info("memory usage not support!");
                }
                for (String key : scanList) {
                    // A failure on one key, such as a key deleted mid-scan, is only logged, and
                    // the loop moves on.
                    try {
                        if (isSupportMemoryUsage) {
                            getAllDataByMemoryUsage(jedis, key, limitSize, itemLimit, valueList);
                        } else {
                            getAllDataByCalculator(jedis, key, limitSize, itemLimit, valueList);
                        }
                    } catch (Exception e) {
                        logger.error("redis getAll data with key:" + key + " error.", e);
                    }
                }
            }
            return valueList;
        }
    }

    public static void remove(String key) {
        try (Jedis jedis = new RedisConn().getConn()) {
            jedis.del(key);
        }
    }

    /**
     * One report row: a top-level row has parent equal to key, while a child row holds its field
     * name or position as key with type string, and no count or TTL.
     */
    public static class ItemObject {
        private String parent;
        private String parentKeyType;
        private String key;
        private String keyType;
        private Long size;
        private Long count;
        /**
         * Seconds from Redis TTL, where -1 means no expiry and -2 a missing key.
         */
        private Long ttl;

        public String getParent() {
            return parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public String getParentKeyType() {
            return parentKeyType;
        }

        public void setParentKeyType(String parentKeyType) {
            this.parentKeyType = parentKeyType;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKeyType() {
            return keyType;
        }

        public void setKeyType(String keyType) {
            this.keyType = keyType;
        }

        public Long getSize() {
            return size;
        }

        public void setSize(Long size) {
            this.size = size;
        }

        public Long getCount() {
            return count;
        }

        public void setCount(Long count) {
            this.count = count;
        }

        public Long getTtl() {
            return ttl;
        }

        public void setTtl(Long ttl) {
            this.ttl = ttl;
        }
    }

    /**
     * Opens the connection lazily on first getConn and keeps it for later calls.
     */
    private static class RedisConn implements AutoCloseable {
        private Jedis jedis;

        public Jedis getConn() {
            if (jedis == null) {
                // Expected shape is prefix:host:port/password; if the property is empty, getConn
                // returns null.
                String url = System.getProperty("redis.serversForCache");
                if (StringUtils.isNotEmpty(url)) {
                    String[] parts = url.split("/");
                    String pwd = parts[1];
                    String[] urlInfo = parts[0].split(":");
                    String ip = urlInfo[1];
                    String port = urlInfo[2];
                    jedis = new Jedis(ip, Integer.parseInt(port));
                    // The password after the slash is sent with AUTH before any other command.
                    jedis.auth(pwd);
                }
            }
            return jedis;
        }

        @Override
        public void close() throws Exception {
            // Closing is skipped when no connection was opened.
            if (jedis != null) {
                jedis.close();
            }
        }
    }

}
