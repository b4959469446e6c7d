// Stand-in for the host platform: the push service; records every message published.
package kd.bos.pushservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.message.PushMessage;

public class PushMessagePublisher {
    private static final List<PushMessage> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendPushMessage(PushMessage message) {
        SENT.add(message);
    }

    public static List<PushMessage> getSent() {
        return new ArrayList<>(SENT);
    }

    public static void clear() {
        SENT.clear();
    }
}
