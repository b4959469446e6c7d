// Stand-in for the host platform: a message-centre message (plain holder).
package kd.bos.workflow.engine.msg.info;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    private Long id;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private String notifyType;
    private String messageType;
    private Long senderId;
    private String tag;
    private Map<String, Object> params;
    private String type;
    private boolean toAll;
    private boolean notify;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public ILocaleString getMessageTitle() { return messageTitle; }

    public void setMessageTitle(ILocaleString messageTitle) { this.messageTitle = messageTitle; }

    public ILocaleString getMessageContent() { return messageContent; }

    public void setMessageContent(ILocaleString messageContent) { this.messageContent = messageContent; }

    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }

    public void setMessageType(String messageType) { this.messageType = messageType; }

    public void setSenderId(Long senderId) { this.senderId = senderId; }

    public void setTag(String tag) { this.tag = tag; }

    public void setParams(Map<String, Object> params) { this.params = params; }

    public void setType(String type) { this.type = type; }

    public void setToAll(boolean toAll) { this.toAll = toAll; }

    public void setNotify(boolean notify) { this.notify = notify; }
}
