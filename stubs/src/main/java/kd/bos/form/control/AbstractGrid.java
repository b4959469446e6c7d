// Stand-in for the host platform: a grid bound to an entry (a container of its column controls); its selection lives in the client view proxy's entry state.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.EntryState;
import kd.bos.form.IClientViewProxy;

public class AbstractGrid extends kd.bos.form.container.Container {
    private boolean stopUpdateCell;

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

    /** Selects one row (the focus row too); the flag asks the client to scroll to it. */
    public void selectRows(int row, boolean scrollTo) {
        selectRows(row);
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

    /** The client's state of a grid: selected rows, focus row ("row") and field, view type, filter status, paging. */
    public static class GridState extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;
        private int[] selectedRows = new int[0];
        private String focusField;
        private EntryViewType entryViewType;
        private final Map<String, Object> entryFilterStatus = new HashMap<>();
        private int pageRows = 100;
        private int currentPageIndex = 1;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows;
        }

        public int getFocusRow() {
            Object row = get("row");
            return row == null ? -1 : (Integer)row;
        }

        public void setFocusRow(int focusRow) {
            put("row", focusRow);
        }

        public String getFocusField() {
            return focusField;
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }

        public EntryViewType getEntryViewType() {
            return entryViewType;
        }

        public Map<String, Object> getEntryFilterStatus() {
            return entryFilterStatus;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }
    }
}
