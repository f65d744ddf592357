// Replacement for the base-data module's batch processor: hands a list on in slices (e.g. to keep IN filters small).
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class CollectionBatchProcessor {
    /** The slice size when the caller gives none. */
    public static final int DEFAULT_BATCH_SIZE = 1000;

    /** Hands the list on in slices of DEFAULT_BATCH_SIZE. */
    public static <T> void processInBatches(List<T> list, Consumer<List<T>> consumer) {
        processInBatches(list, DEFAULT_BATCH_SIZE, consumer);
    }

    /**
     * Hands the list on in consecutive slices of at most batchSize elements, in order (2 500 elements
     * with 999 give slices of 999, 999 and 502); a null or empty list hands on nothing.
     */
    public static <T> void processInBatches(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int size = batchSize <= 0 ? DEFAULT_BATCH_SIZE : batchSize;
        for (int from = 0; from < list.size(); from += size) {
            consumer.accept(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        }
    }
}
