/*
 * Stand-in for the kd.bos platform (the host): the rows of a query, read before the connection
 * closes.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
        // the rows are already in memory
    }
}
