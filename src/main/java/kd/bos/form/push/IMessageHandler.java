/*
 * Contract for push handlers: they receive message data first, then push to a single target or to
 * a batch.
 */
package kd.bos.form.push;

public interface IMessageHandler<T extends SinglePushContext> {

	/**
	 * 设置推送的消息内容
	 * 
	 * @param messageData
	 */
	void setMessageData(MessageData messageData);
	
	void push(SinglePushContext spc);
	
	void batchPush(BatchPushContext bc);
}
