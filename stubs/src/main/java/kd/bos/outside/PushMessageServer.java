// Stand-in for the product-side push-message server: a loopback HTTP server that logs a third-party app in (/api/getAppToken.do, then /api/login.do for a known user) and answers /kapi/v2/poa/precise/GetMessages with the messages a test put in for the account, published within the asked date window (from lastSyncTime, before thisSyncTime).
package kd.bos.outside;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves three loopback JSON endpoints in turn. getAppToken.do issues a random app token for a
 * registered appId and secret. login.do issues an access token when the app, the app token and the
 * user are all known. GetMessages takes that access token in a header and returns the stored
 * messages of the asked custCid whose day is on or after lastSyncTime and before thisSyncTime.
 * Every answer is HTTP 200 carrying status, message and data, and a refusal sets status to false.
 * All state is read and changed under the object's lock.
 */
public class PushMessageServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> apps = new HashMap<>();
    private final Set<String> users = new HashSet<>();
    private final Set<String> appTokens = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final List<Object[]> messages = new ArrayList<>();

    public PushMessageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/getAppToken.do", exchange -> answer(exchange, appToken(body(exchange))));
        server.createContext("/api/login.do", exchange -> answer(exchange, login(body(exchange))));
        server.createContext("/kapi/v2/poa/precise/GetMessages", exchange -> answer(exchange,
                messages(exchange.getRequestHeaders().getFirst("access_token"), body(exchange))));
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public synchronized void addApp(String appId, String appSecret) {
        apps.put(appId, appSecret);
    }

    public synchronized void addUser(String phone) {
        users.add(phone);
    }

    /** A message of an account (custCid) published on a day (yyyy-MM-dd), as the server sends it. */
    public synchronized void addMessage(String custCid, String day, Map<String, Object> message) {
        messages.add(new Object[] {custCid, LocalDate.parse(day), message});
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return body == null ? new JSONObject() : body;
    }

    private static Map<String, Object> result(boolean status, String message, Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", status);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    private boolean knownApp(JSONObject body) {
        String secret = apps.get(body.getString("appId"));
        return secret != null && secret.equals(body.getString("appSecuret"));
    }

    private synchronized Map<String, Object> appToken(JSONObject body) {
        if (!knownApp(body)) {
            return result(false, "invalid app", null);
        }
        String token = UUID.randomUUID().toString();
        appTokens.add(token);
        Map<String, Object> data = new HashMap<>();
        data.put("app_token", token);
        return result(true, "", data);
    }

    private synchronized Map<String, Object> login(JSONObject body) {
        if (!knownApp(body) || !appTokens.contains(body.getString("apptoken")) || !users.contains(body.getString("user"))) {
            return result(false, "login refused", null);
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        Map<String, Object> data = new HashMap<>();
        data.put("access_token", token);
        return result(true, "", data);
    }

    private synchronized Map<String, Object> messages(String accessToken, JSONObject body) {
        if (accessToken == null || !accessTokens.contains(accessToken)) {
            return result(false, "invalid access token", null);
        }
        JSONObject in = body.getJSONObject("pushMessageParaIn");
        LocalDate from = LocalDate.parse(in.getString("lastSyncTime"));
        LocalDate to = LocalDate.parse(in.getString("thisSyncTime"));
        List<Object> found = new ArrayList<>();
        for (Object[] message : messages) {
            LocalDate day = (LocalDate)message[1];
            if (message[0].equals(in.getString("custCid")) && !day.isBefore(from) && day.isBefore(to)) {
                found.add(message[2]);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("messages", found);
        return result(true, "", data);
    }

    private static void answer(HttpExchange exchange, Map<String, Object> result) throws IOException {
        byte[] bytes = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
