// Stand-in for the platform host's data set: rows read once, closed after use.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();

    DataSet copy();

    boolean isEmpty();
}
