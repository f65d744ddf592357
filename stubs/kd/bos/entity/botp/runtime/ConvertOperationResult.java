// Stand-in for the platform host's result of a push: success, failure reports per source bill, and the target bills built.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ConvertOperationResult {
    private boolean success = true;
    private String message = "";
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills built; referenced rows they hold are read anew through the loader. */
    public List<DynamicObject> loadTargetDataObjects(BiFunction<Object[], DynamicObjectType, DynamicObject[]> loader,
            DynamicObjectType type) {
        for (DynamicObject target : targets) {
            refresh(target, loader);
        }
        return new ArrayList<>(targets);
    }

    private static void refresh(DynamicObject row, BiFunction<Object[], DynamicObjectType, DynamicObject[]> loader) {
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                for (Object r : (List<?>) v) {
                    refresh((DynamicObject) r, loader);
                }
            } else if (v instanceof DynamicObject && ((DynamicObject) v).getPkValue() != null) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject[] loaded = loader.apply(new Object[] {ref.getPkValue()}, ref.getDataEntityType());
                if (loaded != null && loaded.length > 0) {
                    e.setValue(loaded[0]);
                }
            }
        }
    }

    @Override
    public String toString() {
        return (success ? "success " : "failed " + message + " ") + targets.size() + " target(s)"
                + (billReports.isEmpty() ? "" : " " + billReports);
    }
}
