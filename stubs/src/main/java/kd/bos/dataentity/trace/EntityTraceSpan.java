// Stand-in for the host platform: a trace span that is never realtime (tags are dropped).
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String key, Object value) {
    }

    @Override
    public void close() {
    }
}
