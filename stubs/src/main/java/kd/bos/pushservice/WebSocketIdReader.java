// Stand-in for the host platform: the open web-socket sessions of each user of an account (a test opens them).
package kd.bos.pushservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebSocketIdReader {
    private static final Map<String, List<String>> SESSIONS = new ConcurrentHashMap<>();

    public static String[] getWSSessionIdByUser(String accountId, String userId) {
        List<String> sessions = SESSIONS.get(accountId + "/" + userId);
        return sessions == null ? null : sessions.toArray(new String[0]);
    }

    public static void openSession(String accountId, String userId, String sessionId) {
        SESSIONS.computeIfAbsent(accountId + "/" + userId, k -> new ArrayList<>()).add(sessionId);
    }

    public static void clear() {
        SESSIONS.clear();
    }
}
