// Stand-in for the host platform: the online sessions of each user of an account (a test logs them in).
package kd.bos.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionQuery {
    private static final Map<String, List<String>> SESSIONS = new ConcurrentHashMap<>();

    public static List<String> getUserSessions(String accountId, String userId) {
        return new ArrayList<>(SESSIONS.getOrDefault(accountId + "/" + userId, new ArrayList<>()));
    }

    public static void addUserSession(String accountId, String userId, String sessionId) {
        SESSIONS.computeIfAbsent(accountId + "/" + userId, k -> new ArrayList<>()).add(sessionId);
    }

    public static void clear() {
        SESSIONS.clear();
    }
}
