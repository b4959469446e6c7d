// Stand-in for the host platform: receives the answer to a confirmation box.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent event) {
    }
}
