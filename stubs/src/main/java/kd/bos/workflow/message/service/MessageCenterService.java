// Stand-in for the host platform: the message centre; keeps which users have read each message.
package kd.bos.workflow.message.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.message.api.IMessageCenterService;

public class MessageCenterService implements IMessageCenterService {
    private final Map<Long, Set<Long>> readers = new ConcurrentHashMap<>();

    @Override
    public void setMsgReadState(long messageId, List<Long> userIds) {
        readers.computeIfAbsent(messageId, k -> new HashSet<>()).addAll(userIds);
    }

    public Set<Long> getReaders(long messageId) {
        return readers.getOrDefault(messageId, Collections.emptySet());
    }
}
