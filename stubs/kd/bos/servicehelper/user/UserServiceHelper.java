// Stand-in for the platform host's user service: users are rows of bos_user in the in-memory store.
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class UserServiceHelper {
    /** The user's fields (id, name, number ...), empty when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new LinkedHashMap<>();
        DynamicObject user = Store.get("bos_user", userId);
        if (user != null) {
            for (Map.Entry<String, Object> e : user.values().entrySet()) {
                Object v = e.getValue();
                info.put(e.getKey(), v instanceof kd.bos.dataentity.entity.LocaleString ? v.toString() : v);
            }
        }
        return info;
    }
}
