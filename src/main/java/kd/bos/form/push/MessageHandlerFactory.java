/*
 * Picks a push handler by the show type of the message data. TIPS gets ShowTipsMsgHandler, every
 * other type gets NotificationMsgHandler, and null data gives null.
 */
package kd.bos.form.push;

class MessageHandlerFactory {

	static IMessageHandler getHandler(MessageData data) {
		if (data == null) {
			return null;
		}
		IMessageHandler handler;
		MessageShowType type = MessageShowType.convertTypeValue(data.getShowType());

		switch (type) {
		case TIPS:
			handler = new ShowTipsMsgHandler();
			break;
		default:
			handler = new NotificationMsgHandler();
			break;
		}

		// The handler receives the data before it is returned, so the caller can push right away.
		handler.setMessageData(data);

		return handler;
	}
}
