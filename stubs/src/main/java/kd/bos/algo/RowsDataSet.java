// Stand-in for the host platform: a data set over rows already read (maps of column name to value).
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RowsDataSet implements DataSet {
    private final Iterator<Map<String, Object>> rows;

    public RowsDataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
