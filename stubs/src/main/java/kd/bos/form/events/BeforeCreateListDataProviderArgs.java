// Stand-in for the host platform: offers the list's data provider to plug-ins before the list queries; they may replace it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.list.IListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private IListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source, IListDataProvider listDataProvider) {
        super(source);
        this.listDataProvider = listDataProvider;
    }

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
