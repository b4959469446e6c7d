// Stand-in for the host platform: sends commands to AI assistant clients; records each (target, command).
package kd.bos.ai.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.ai.model.CommandModel;

public class AICommandUtil {
    private static final List<Object[]> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendOpenMenuCommand(String target, CommandModel command) {
        SENT.add(new Object[] {target, command});
    }

    public static List<Object[]> getSent() {
        return new ArrayList<>(SENT);
    }

    public static void clear() {
        SENT.clear();
    }
}
