// Stand-in for the host platform: a trace span; tracing is off (never realtime), so tags are dropped.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    public boolean isRealtime() {
        return false;
    }

    public void addTag(String key, Object value) {
    }

    public void addLocaleTag(String key, Object value) {
    }

    @Override
    public void close() {
    }
}
