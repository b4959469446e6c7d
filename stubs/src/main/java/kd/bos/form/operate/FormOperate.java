// Stand-in for the host platform: an operation of a form, by its key.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private IFormView view;

    public FormOperate() {
    }

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
