// Stand-in for the host platform: receives the close of a form it opened.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    default void closedCallBack(ClosedCallBackEvent event) {
    }
}
