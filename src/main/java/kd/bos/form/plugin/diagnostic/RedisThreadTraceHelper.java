/*
 * Pulls diagnostic log entries from an Elasticsearch store, breaks each message into separate
 * trace blocks and tags every block with its Redis and DB execution counts. queryData pages
 * through matching hits with search-after and keeps one map per hit id. It then passes them to
 * splitMessage, which calls getSummary on each block. filterLog is applied afterwards by callers
 * that only want blocks whose counts reach a threshold. The class has no mutable state; every call
 * builds and closes its own client.
 */
package kd.bos.form.plugin.diagnostic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class RedisThreadTraceHelper {
    /**
     * Matches one summary entry of the form type, execution count, total time and average time;
     * only the named type and count groups are read, and the type is any Redis…Cache name, DB,
     * jdbc or ORM.
     */
    private static Pattern summaryPattern = Pattern.compile("(?<type>Redis.*?Cache|DB|jdbc|ORM):执行次数:(?<count>.*?),总时间:.*?毫秒,平均时间:.*?毫秒");

    /**
     * Sums the counts of every summary entry in the message: Redis-prefixed types go to item2 and
     * DB to item3, while jdbc and ORM are kept in the text only. For example, two Redis cache
     * entries with counts 3 and 4, a DB entry with 5 and a jdbc entry with 2 give item2 7 and
     * item3 5. item1 holds every matched entry, one per line. A count that is not a plain integer
     * makes parseLong throw.
     */
    private static ThreeTuple<String, Long, Long> getSummary(String message) {
        long redisMax = 0;
        long dbMax = 0;

        Matcher matcher = summaryPattern.matcher(message);
        StringBuilder stringBuilder = new StringBuilder();
        while (matcher.find()) {
            String type = matcher.group("type");
            long count = Long.parseLong(matcher.group("count"));
            if (type.startsWith("Redis")) {
                redisMax += count;
            } else if ("DB".equalsIgnoreCase(type)) {
                dbMax += count;
            }

            stringBuilder.append(matcher.group()).append("\n");
        }

        return new ThreeTuple<>(stringBuilder.toString(), redisMax, dbMax);
    }

    /**
     * Uses a page size of 200 hits per search request.
     */
    public static List<Map<String, Object>> queryData(String index, String keyword, int limit) throws IOException {
        return queryData(index, keyword, limit, 200);
    }

    /**
     * Returns split trace blocks rather than raw hits, so one hit can give several entries or
     * none. limit -1 means no cap on the number of hits fetched.
     */
    static List<Map<String, Object>> queryData(String index, String keyword, int limit, int size) throws IOException {
        String url = System.getProperty("monitor.es.url");
        // Drops one trailing slash so the host string ends at the port or path.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // A blank index searches every index matching the diagnose pattern, and a blank keyword
        // falls back to the localized execution-count text.
        if (StringUtils.isBlank(index)) {
            index = "*-assistdiagnose-*";
        }
        if (StringUtils.isBlank(keyword)) {
            keyword = ResManager.loadKDString("执行次数", "RedisThreadTraceHelper_0", "bos-form-business", new Object[0]);
        }
        String username = System.getProperty("monitor.es.user");
        String password = System.getProperty("monitor.es.password");
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The password property holds an encoded value, which is decoded before it is used as the
        // basic-auth credential for any scope.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, Encrypters.decode(password)));
        RestHighLevelClient http = new RestHighLevelClient(RestClient.builder(HttpHost.create(url)).setHttpClientConfigCallback(httpClientBuilder -> {
            httpClientBuilder.disableAuthCaching();
            return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }));

        // count tracks how many hits the full pages so far held, and searchAfterId and timestamp
        // hold the sort values of the last hit for the next page.
        int count = 0;
        String searchAfterId = null;
        String timestamp = null;
        HashMap<String, Map<String, Object>> logMap = new HashMap<>();
        long totalHits;
        try {
        // Each pass fetches one page. The loop stops on a short page, when the limit is reached,
        // or when the total hit count is below the page size, which also covers zero hits.
        do {
            SearchRequest searchRequest = new SearchRequest(new String[]{index});
            // The sort order on _id then timestamp must match the two search-after values below,
            // or paging would skip or repeat hits.
            SearchSourceBuilder sourceBuilder = searchRequest.source()
                    .query(QueryBuilders.matchQuery("message", keyword))
                    .from(0)
                    .size(size)
                    .sort("_id", SortOrder.DESC)
                    .sort("timestamp", SortOrder.DESC);
            if (searchAfterId != null) {
                sourceBuilder.searchAfter(new String[]{searchAfterId, timestamp});
            }
            SearchResponse response = http.search(searchRequest, RequestOptions.DEFAULT);

            totalHits = response.getHits().getTotalHits();
            if (totalHits > 0) {
                SearchHit[] searchHits = response.getHits().getHits();
                for (SearchHit searchHit : searchHits) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("key", searchHit.getId());
                    // Each hit overwrites these, so after the loop they hold the last hit of the
                    // page, which is where the next page resumes.
                    searchAfterId = searchHit.getId();
                    map.put("index", searchHit.getIndex());
                    map.putAll(searchHit.getSourceAsMap());
                    timestamp = map.get("timestamp").toString();
                    // Keyed by hit id, so a hit returned twice is stored once, and the first copy
                    // is kept.
                    logMap.putIfAbsent(searchHit.getId(), map);
                }

                if (searchHits.length < size) {
                    break;
                }
                count += size;
                // The limit is checked only after whole pages, so it rounds up. With limit 500 and
                // size 200, count goes 200, 400, 600, and up to 600 hits are fetched before
                // stopping.
                if (limit != -1 && count >= limit) {
                    break;
                }
            }
        } while (totalHits >= size);
        } finally {
            http.close();
        }
        return splitMessage(logMap.values());
    }

    /**
     * Each resulting map is a copy of its source log with message replaced by one block. The
     * block's summary, redismax and dbmax are added to the copy.
     */
    private static List<Map<String, Object>> splitMessage(Collection<Map<String, Object>> list) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        Pattern matchPattern = Pattern.compile("(Redis.*?Cache|DB|jdbc|ORM):执行次数:");

        for (Map<String, Object> log : list) {
            String message = log.get("message").toString();
            // Inserts a separator before every digits_[...] marker and splits there, so each block
            // starts at its own marker and any text before the first marker becomes its own piece.
            String[] msgArr = message.replaceAll("(\\d+_\\[.*?\\])", "####$1").split("####");
            for (String msg : msgArr) {
                if (StringUtils.isNotBlank(msg)
                        && matchPattern.matcher(msg).find()) {
                    // The key is the block text before the first time: marker with a 13-digit
                    // millisecond value. Blocks that differ only from that marker on collapse into
                    // one, and the first one met wins. A block without the marker uses its whole
                    // text as the key.
                    String key = msg.split("time:\\d{13}\\]")[0];
                    if (!map.containsKey(key)) {
                        Map<String, Object> newLog = new HashMap<>(log);
                        newLog.put("message", msg);

                        ThreeTuple<String, Long, Long> summary = getSummary(msg);
                        newLog.put("summary", summary.item1);
                        newLog.put("redismax", summary.item2);
                        newLog.put("dbmax", summary.item3);
                        map.put(key, newLog);
                    }
                }
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Keeps entries whose Redis or DB total is at least count, in the original order. With count
     * 100, an entry with 120 and 3 is kept, and one with 50 and 80 is dropped. Every entry must
     * carry redismax and dbmax.
     */
    public static List<Map<String, Object>> filterLog(List<Map<String, Object>> list, int count) {
        List<Map<String, Object>> newList = new ArrayList<>();
        for (Map<String, Object> map : list) {
            long redisMax = Long.parseLong(map.get("redismax").toString());
            long dbMax = Long.parseLong(map.get("dbmax").toString());
            if (redisMax >= count || dbMax >= count) {
                newList.add(map);
            }
        }
        return newList;
    }
}
