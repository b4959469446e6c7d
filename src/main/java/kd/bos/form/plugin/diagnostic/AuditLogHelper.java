/*
 * Pulls audit warnings from an Elasticsearch index and turns them into maps for a diagnostic view.
 * queryData reads connection settings from system properties and pages through matching hits in
 * ascending @timestamp order using search_after. It keeps one map per hit id, and handlerMessage
 * then adds a repeat count and a redis/db type parsed from each message. Every call opens and
 * closes its own client, so calls share no state.
 */
package kd.bos.form.plugin.diagnostic;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class AuditLogHelper {

    /**
     * limit caps how many hits are paged through, counted in whole pages of 500, so a limit of
     * 1200 stops after the third full page (1500 read); -1 means no cap. An empty index falls back
     * to today's daily index.
     */
    public static Collection<Map<String,Object>> queryData(String index, int limit){
        // The property must be set, since endsWith is called on it; a trailing slash is trimmed
        // before HttpHost.create.
        String url = System.getProperty("monitor.es.url");
        if(url.endsWith("/")){
            url = url.substring(0,url.length()-1);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if(StringUtils.isEmpty(index)) {
            // For example, clusterName c1 yields c1-log- followed by the local date in yyyy-MM-dd
            // form.
            index = System.getProperty("clusterName") + "-log-" + format.format(new Date());
        }
        String username = System.getProperty("monitor.es.user");
        String password = System.getProperty("monitor.es.password");
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The stored password is passed through Encrypters.decode before being used as basic-auth
        // credentials for any host and realm.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, Encrypters.decode(password)));

        RestHighLevelClient http = new RestHighLevelClient(RestClient.builder(
                HttpHost.create(url)).setHttpClientConfigCallback(httpClientBuilder -> {
            // 禁用掉preemptive，使认证请求至少发送两次
            httpClientBuilder.disableAuthCaching();
            return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }));
        SearchResponse response;
        int size = 500;
        int count = 0;
        long total;
        String timestamp = null;
        String lastId = null;
        Map<String,Map<String,Object>> logMap = new HashMap<>();
        // Parses the UTC timestamps in @timestamp into epoch milliseconds, which become the
        // search_after cursor.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
        do {
            SearchRequest searchRequest = new SearchRequest(index);

            BoolQueryBuilder builder = new BoolQueryBuilder();
            // All three conditions must match: the localized text loaded as AuditLogHelper_0 in
            // message, the audit logger class name, and WARN level.
            builder
                    .must(QueryBuilders.matchQuery("message", ResManager.loadKDString("不达标","AuditLogHelper_0","bos-form-business")))
                    .must(QueryBuilders.matchQuery("className", "kd.bos.audit.LogbackAuditLogger"))
                    .must(QueryBuilders.matchQuery("level", "WARN"));
            SearchSourceBuilder sourceBuilder = searchRequest.source()
                    .query(builder)
                    .from(0)
                    .size(size)
                    .sort("@timestamp", SortOrder.ASC)
                    .sort("_id", SortOrder.ASC);
            // After the first page, search_after resumes past the last timestamp and id seen,
            // which is why from stays 0 on every request.
            if(timestamp != null) {
                sourceBuilder.searchAfter(new Object[]{timestamp, lastId});
            }
            response = null;
            try {
                response = http.search(searchRequest, RequestOptions.DEFAULT);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // getTotalHits counts every match, not just this page, so when 500 or more exist the
            // loop ends only through the breaks below.
            total = response.getHits().getTotalHits();
            if(total > 0){
                SearchHit[] searchHits = response.getHits().getHits();
                for(SearchHit searchHit : searchHits) {
                    Map<String,Object> map = new HashMap<>();
                    map.put("key", searchHit.getId());
                    map.put("index",searchHit.getIndex());
                    map.putAll(searchHit.getSourceAsMap());
                    try {
                        // Hits arrive in ascending order, so after the loop this holds the page's
                        // latest timestamp.
                        timestamp = String.valueOf(dateFormat.parse(map.get("@timestamp").toString()).getTime());
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    // putIfAbsent keeps the first map stored for an id.
                    logMap.putIfAbsent(searchHit.getId(), map);
                    lastId = searchHit.getId();
                }
                // A short page means the last matching hit has been read.
                if( searchHits.length < size){
                    break;
                }
                count += size;
                if(limit != -1 && count >= limit){
                    break;
                }
            }
        }while (total >= size);
        } finally {
            try {
                http.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // The maps are annotated in place and the same values view is returned.
        return handlerMessage(logMap.values());
    }

    /**
     * Example: a message containing 重复12次 gets count 12 as a Long, and one containing [redis] gets
     * logType redis; all others get db. Every map must carry a message, since toString is called
     * on it.
     */
    private static Collection<Map<String,Object>> handlerMessage(Collection<Map<String,Object>> list){
        Pattern countPattern = Pattern.compile("重复(?<count>\\d+)次");
        Pattern typePattern = Pattern.compile("\\[redis\\]");
        for(Map<String,Object> log :list){
            String message = log.get("message").toString();
            Matcher countMatcher = countPattern.matcher(message);
            if(countMatcher.find()){
                long count = Long.parseLong(countMatcher.group("count"));
                log.put("count",count);
            }
            Matcher typeMatcher = typePattern.matcher(message);
            log.put("logType", typeMatcher.find() ?  "redis" : "db");
        }
        return list;
    }

}
