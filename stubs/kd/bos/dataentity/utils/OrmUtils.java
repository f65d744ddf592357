// Stand-in for the platform host's ORM utilities (cloning rows).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(source);
    }
}
