// Stand-in for the log search server (Elasticsearch 6.x): a loopback HTTP server holding the documents a test puts in; answers _search (match and bool/must queries, sort, from, size, search_after) in the 6.x form, behind basic auth.
package kd.bos.outside;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Holds documents per index in insertion order and answers /index/_search once the basic-auth
 * header matches the constructor's user and password. Other paths give 400, and any runtime error
 * while searching gives a 400 parsing_exception. search keeps the documents of indices that match
 * the comma and * expression and satisfy a match or bool.must query, and sorts them by the
 * requested sort values. It then skips everything up to search_after, applies from and size
 * (default 10), and wraps the hits in the 6.x response, with total set to the full match count.
 */
public class SearchServer implements AutoCloseable {
    /** The standard analyzer's words: one per CJK ideograph, else runs of letters/digits joined by . or '. */
    private static final Pattern TOKEN = Pattern.compile("\\p{IsHan}|[[\\p{L}\\p{N}_]&&[^\\p{IsHan}]]+(?:[.'][[\\p{L}\\p{N}_]&&[^\\p{IsHan}]]+)*");

    private final HttpServer server;
    private final String user;
    private final String password;
    private final Map<String, Map<String, Map<String, Object>>> indices = new LinkedHashMap<>();

    public SearchServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void put(String index, String id, Map<String, Object> source) {
        indices.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(id, source);
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (!expected.equals(auth)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"security\" charset=\"UTF-8\"");
                reply(exchange, 401, error("security_exception", "unable to authenticate user", 401));
            } else if (path.length != 3 || !"_search".equals(path[2])) {
                reply(exchange, 400, error("illegal_argument_exception", "only _search is served", 400));
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, 200, search(path[1], body.isEmpty() ? new JSONObject() : JSON.parseObject(body)));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error("parsing_exception", String.valueOf(e.getMessage()), 400));
        }
    }

    private synchronized JSONObject search(String indexExpression, JSONObject request) {
        JSONObject query = request.getJSONObject("query");
        JSONArray sort = request.getJSONArray("sort");
        List<Object[]> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> index : indices.entrySet()) {
            if (indexMatches(indexExpression, index.getKey())) {
                for (Map.Entry<String, Map<String, Object>> doc : index.getValue().entrySet()) {
                    if (query == null || matches(query, doc.getValue())) {
                        matches.add(new Object[] {index.getKey(), doc.getKey(), doc.getValue(), sortValues(sort, doc.getKey(), doc.getValue())});
                    }
                }
            }
        }
        // Without a sort, Elasticsearch orders hits by relevance and reports their scores. Here
        // every comparison is then 0, so documents keep their insertion order, and _score and
        // max_score stay null.
        matches.sort((a, b) -> compare(sort, (Object[])a[3], (Object[])b[3]));
        JSONArray after = request.getJSONArray("search_after");
        int from = request.getIntValue("from");
        int size = request.containsKey("size") ? request.getIntValue("size") : 10;
        JSONArray hits = new JSONArray();
        int skipped = 0;
        for (Object[] match : matches) {
            if (after != null && compare(sort, (Object[])match[3], after.toArray()) <= 0) {
                continue;
            }
            // Elasticsearch rejects a request that sets from above 0 together with search_after.
            // Here both apply, with search_after taken first.
            if (skipped++ < from) {
                continue;
            }
            if (hits.size() >= size) {
                break;
            }
            JSONObject hit = new JSONObject(true);
            hit.put("_index", match[0]);
            hit.put("_type", "doc");
            hit.put("_id", match[1]);
            hit.put("_score", null);
            hit.put("_source", match[2]);
            if (sort != null) {
                hit.put("sort", match[3]);
            }
            hits.add(hit);
        }
        JSONObject hitsObject = new JSONObject(true);
        hitsObject.put("total", matches.size());
        hitsObject.put("max_score", null);
        hitsObject.put("hits", hits);
        JSONObject response = new JSONObject(true);
        response.put("took", 1);
        response.put("timed_out", false);
        response.put("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0}"));
        response.put("hits", hitsObject);
        return response;
    }

    /** An index expression is a comma list of names, each may hold * wildcards. */
    private static boolean indexMatches(String expression, String index) {
        for (String part : expression.split(",")) {
            if (index.matches(Pattern.quote(part).replace("*", "\\E.*\\Q"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JSONObject query, Map<String, Object> source) {
        if (query.containsKey("match")) {
            JSONObject match = query.getJSONObject("match");
            String field = match.keySet().iterator().next();
            Object spec = match.get(field);
            String text = spec instanceof JSONObject ? ((JSONObject)spec).getString("query") : String.valueOf(spec);
            boolean and = spec instanceof JSONObject && "and".equalsIgnoreCase(((JSONObject)spec).getString("operator"));
            Set<String> words = tokens(source.get(field));
            Set<String> wanted = tokens(text);
            return and ? words.containsAll(wanted) : wanted.stream().anyMatch(words::contains);
        }
        if (query.containsKey("bool")) {
            JSONObject bool = query.getJSONObject("bool");
            for (String clause : bool.keySet()) {
                // Elasticsearch also serves should, filter and must_not clauses. Here they throw
                // and come back as a 400 parsing_exception.
                if (!"must".equals(clause) && !"adjust_pure_negative".equals(clause) && !"boost".equals(clause)) {
                    throw new IllegalArgumentException("bool clause " + clause + " is not served");
                }
            }
            Object must = bool.get("must");
            Collection<?> clauses = must instanceof JSONArray ? (JSONArray)must : must == null ? new ArrayList<>() : List.of(must);
            for (Object clause : clauses) {
                if (!matches((JSONObject)clause, source)) {
                    return false;
                }
            }
            return true;
        }
        throw new IllegalArgumentException("query " + query.keySet() + " is not served");
    }

    private static Set<String> tokens(Object text) {
        Set<String> tokens = new HashSet<>();
        if (text != null) {
            Matcher matcher = TOKEN.matcher(text.toString().toLowerCase());
            while (matcher.find()) {
                tokens.add(matcher.group());
            }
        }
        return tokens;
    }

    /** Sort values as the server keeps them: numbers as they are, dates as epoch milliseconds, other text as it is. */
    private static Object[] sortValues(JSONArray sort, String id, Map<String, Object> source) {
        Object[] values = new Object[sort == null ? 0 : sort.size()];
        for (int i = 0; i < values.length; i++) {
            String field = sortField(sort.get(i));
            Object value = "_id".equals(field) ? id : source.get(field);
            if (value instanceof String) {
                try {
                    value = OffsetDateTime.parse((String)value).toInstant().toEpochMilli();
                } catch (RuntimeException e) {
                    // plain text
                }
            }
            values[i] = value;
        }
        return values;
    }

    private static String sortField(Object sortItem) {
        return sortItem instanceof JSONObject ? ((JSONObject)sortItem).keySet().iterator().next() : sortItem.toString();
    }

    private static int compare(JSONArray sort, Object[] a, Object[] b) {
        for (int i = 0; sort != null && i < sort.size(); i++) {
            Object item = sort.get(i);
            boolean desc = item instanceof JSONObject
                && "desc".equalsIgnoreCase(((JSONObject)item).getJSONObject(sortField(item)).getString("order"));
            int result = compareValue(a[i], b[i]);
            if (result != 0) {
                // missing values go last whatever the order
                return a[i] == null || b[i] == null ? result : desc ? -result : result;
            }
        }
        return 0;
    }

    private static int compareValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number || b instanceof Number) {
            return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static JSONObject error(String type, String reason, int status) {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", reason);
        JSONObject error = new JSONObject(true);
        error.put("error", cause);
        error.put("status", status);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
