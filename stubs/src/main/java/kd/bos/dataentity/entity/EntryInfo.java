// Stand-in for the host platform: paging of a big entry loaded in batches (total rows, first loaded row, batch size).
package kd.bos.dataentity.entity;

public class EntryInfo {
    private Integer rowCount;
    private int startRowIndex;
    private int pageSize;

    public Integer getRowCount() {
        return rowCount;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean inCurrentPage(int row) {
        return row >= startRowIndex && row < startRowIndex + pageSize;
    }
}
