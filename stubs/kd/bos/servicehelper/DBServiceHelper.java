// Stand-in for the platform host's id service: ids from the store's counter.
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
