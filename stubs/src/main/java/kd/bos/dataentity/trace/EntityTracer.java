// Stand-in for the host platform: the tracer; tracing is off (not real-time), spans drop their tags.
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static boolean isRealtime() {
        return false;
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan();
    }
}
