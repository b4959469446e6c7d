// Stand-in for the host platform: the view of a bill list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ITreeListView getTreeListView();

    void clearSelection();

    void refresh();

    void refreshWithSelected();

    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    void returnLookupData();
}
