// Stand-in for the host platform: a hint for a trace span (tracing is off).
package kd.bos.dataentity.trace;

public class EntityTraceHint {
    public static EntityTraceHint getHintDisLinkAPM() {
        return new EntityTraceHint();
    }
}
