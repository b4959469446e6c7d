// Stand-in for the host platform: shows the interaction (confirm) an operation result asks for; the stand-in's results ask for none.
package kd.bos.form.operate.interaction;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;

public class InteractionHandler {
    public static void doInteraction(IFormView view, OperationResult result, OperateOption option,
            ConfirmCallBackListener listener) {
    }
}
