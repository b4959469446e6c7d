// Stand-in for the host platform: the message-centre service interface the project calls.
package kd.bos.workflow.message.api;

import java.util.List;

public interface IMessageCenterService {
    void setMsgReadState(long messageId, List<Long> userIds);
}
