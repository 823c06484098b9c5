// Stand-in for the host platform's data set: the rows of a query, read once in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** The rows are held in memory, so closing has nothing to release. */
    @Override
    public void close() {
    }
}
