/*
 * Base for push handlers; it holds the message data given to setMessageData so that subclasses can
 * read it through getMessageData.
 */
package kd.bos.form.push;

/**
 * 消息推送基类
 */
abstract class AbstractMsgHandler implements IMessageHandler {

	private MessageData messageData;

	@Override
	public void setMessageData(MessageData messageData) {
		this.messageData = messageData;
	}

	public MessageData getMessageData() {
		return messageData;
	}

}
