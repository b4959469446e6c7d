// Stand-in for the host platform: a grid bound to an entry (a container of its column controls); its selection lives in the client view proxy's entry state.
package kd.bos.form.control;

import kd.bos.form.EntryState;
import kd.bos.form.IClientViewProxy;

public class AbstractGrid extends kd.bos.form.container.Container {
    private boolean stopUpdateCell;

    public AbstractGrid() {
    }

    public AbstractGrid(String key) {
        super(key);
    }

    public String getEntryKey() {
        return key;
    }

    public EntryState getEntryState() {
        return view.getService(IClientViewProxy.class).getEntryState(getEntryKey());
    }

    public void selectRows(int[] rows) {
        getEntryState().setSelectedRows(rows);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        getEntryState().setFocusRow(focusRow);
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public boolean isStopUpdateCell() {
        return stopUpdateCell;
    }

    public void setStopUpdateCell(boolean stopUpdateCell) {
        this.stopUpdateCell = stopUpdateCell;
    }
}
