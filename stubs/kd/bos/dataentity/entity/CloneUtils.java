// Stand-in for the platform host's entity cloner.
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /**
     * The onlyDbProperty flag is ignored here, so every field is copied; on the platform, true
     * copies only the properties stored in the database.
     */
    public Object clone(DynamicObject source) {
        DynamicObject copy = source.copy();
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    static void clearIds(DynamicObject row) {
        row.values().remove("id");
        for (Object v : row.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    clearIds(r);
                }
            }
        }
    }

    boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }
}
