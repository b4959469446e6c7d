// Stand-in for the host platform: the client state of an entry grid (selected rows, focus row and field).
package kd.bos.form;

public class EntryState {
    private int[] selectedRows = new int[0];
    private int focusRow = -1;
    private String focusField;

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows == null ? new int[0] : selectedRows;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
