// Stand-in for the host platform: the root pages open in each session (a test opens them).
package kd.bos.mvc.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RootPageCache {
    private static final Map<String, List<String>> PAGES = new ConcurrentHashMap<>();

    public static List<String> getRootPageIds(String sessionId) {
        return PAGES.get(sessionId);
    }

    public static void addRootPageId(String sessionId, String pageId) {
        PAGES.computeIfAbsent(sessionId, k -> new ArrayList<>()).add(pageId);
    }

    public static void clear() {
        PAGES.clear();
    }
}
