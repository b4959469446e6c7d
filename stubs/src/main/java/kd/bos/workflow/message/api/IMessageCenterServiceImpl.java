// Stand-in for the host platform: the message centre the registry hands in; keeps which users have read each message, readable by a caller.
package kd.bos.workflow.message.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IMessageCenterServiceImpl implements IMessageCenterService {
    private final Map<Long, Set<Long>> readers = new ConcurrentHashMap<>();

    @Override
    public void setMsgReadState(long messageId, List<Long> userIds) {
        readers.computeIfAbsent(messageId, k -> new HashSet<>()).addAll(userIds);
    }

    public Set<Long> getReaders(long messageId) {
        return readers.getOrDefault(messageId, Collections.emptySet());
    }
}
