// Stand-in for the host platform: a trace span; tracing is off, so tags are dropped.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    public void addTag(String key, Object value) {
    }

    public void addLocaleTag(String key, Object value) {
    }

    public void close() {
    }
}
