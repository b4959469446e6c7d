// Stand-in for the host platform: the controller behind a view; loadData reloads the view's data.
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

public interface IFormController {
    IFormView getView();

    void loadData();
}
