// Stand-in for the host platform: the business event centre; records each triggered event as the event its subscribers receive (the source delivered as a JSON list of the triggered payloads).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bec.model.KDBizEvent;

public class EventServiceHelper {
    private static final List<KDBizEvent> TRIGGERED = Collections.synchronizedList(new ArrayList<>());

    public static void triggerEventSubscribe(String eventNumber, String source) {
        TRIGGERED.add(new KDBizEvent(eventNumber, "[" + source + "]"));
    }

    public static List<KDBizEvent> getTriggeredEvents() {
        return new ArrayList<>(TRIGGERED);
    }

    public static void clear() {
        TRIGGERED.clear();
    }
}
