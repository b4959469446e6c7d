package kd.bos.form.plugin.diagnostic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.outside.SearchServer;

/** The log search server replacement on loopback, with the monitor.es.* settings pointing at it while open. */
class SearchFixture implements AutoCloseable {
    final SearchServer server;

    SearchFixture() throws IOException {
        server = new SearchServer("elastic", "secret");
        System.setProperty("monitor.es.url", server.getUrl() + "/");
        System.setProperty("monitor.es.user", "elastic");
        System.setProperty("monitor.es.password", "secret");
    }

    /** A trace log document as the diagnose collector writes it. */
    void putTrace(String index, String id, long timestamp, String message) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("message", message);
        doc.put("timestamp", timestamp);
        doc.put("instanceId", "inst-" + id);
        doc.put("xAxis", "2026-12-16 08:00:00");
        doc.put("appName", "bos");
        doc.put("assistType", "threadtrace");
        server.put(index, id, doc);
    }

    /** One trace block: a thread marker, then its Redis and DB execution counts. */
    static String block(String thread, long time, int redis, int db) {
        return "1_[" + thread + " time:" + time + "] RedisSessionCache:执行次数:" + redis + ",总时间:9毫秒,平均时间:1毫秒 DB:执行次数:" + db
            + ",总时间:5毫秒,平均时间:1毫秒 ";
    }

    @Override
    public void close() {
        server.close();
        System.clearProperty("monitor.es.url");
        System.clearProperty("monitor.es.user");
        System.clearProperty("monitor.es.password");
    }
}
