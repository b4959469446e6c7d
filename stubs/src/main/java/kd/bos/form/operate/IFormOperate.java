// Stand-in for the host platform: an operation of a form that opens bills; a list hands it the form id of its bills.
package kd.bos.form.operate;

public interface IFormOperate {
    void setViewBillFormId(String viewBillFormId);
}
