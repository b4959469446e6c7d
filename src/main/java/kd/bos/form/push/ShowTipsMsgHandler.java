/*
 * Tip-style handler whose single and batch push both return without doing anything.
 */
package kd.bos.form.push;

/**
 * 提醒消息处理器
 */
public class ShowTipsMsgHandler extends AbstractMsgHandler {

	@Override
	public void push(SinglePushContext context) {
	}

	@Override
	public void batchPush(BatchPushContext context) {
	}

}
