// Stand-in for the host platform: the controller behind a list view; loadData refreshes the list.
package kd.bos.mvc.list;

import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.mvc.form.IFormController;

public class ListController implements IFormController {
    private final IListView view;

    public ListController(IListView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void loadData() {
        view.refresh();
    }
}
