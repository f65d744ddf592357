// Replacement for the base-data module's model utilities: a stored row onto a form's model.
package kd.imc.bdm.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ModelUtil {
    /**
     * Sets the row's header fields (not its id) and its entries (rows replaced, entry row ids left out)
     * on the plug-in's model; fireChange lets each value fire the plug-ins' propertyChanged, otherwise
     * the model takes them as loaded data.
     */
    public static void setModelAndEntryValueFromDynamicObject(DynamicObject row, AbstractFormPlugin plugin, boolean fireChange) {
        IDataModel model = plugin.getView().getModel();
        if (!fireChange) {
            model.beginInit();
        }
        try {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                if ("id".equals(e.getKey())) {
                    continue;
                }
                if (e.getValue() instanceof DynamicObjectCollection) {
                    setEntry(model, e.getKey(), (DynamicObjectCollection) e.getValue());
                } else {
                    model.setValue(e.getKey(), e.getValue());
                }
            }
        } finally {
            if (!fireChange) {
                model.endInit();
            }
        }
    }

    private static void setEntry(IDataModel model, String entry, DynamicObjectCollection rows) {
        model.deleteEntryData(entry);
        for (DynamicObject source : rows) {
            int index = model.createNewEntryRow(entry);
            for (Map.Entry<String, Object> e : source.values().entrySet()) {
                if (!"id".equals(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
                    model.setValue(e.getKey(), e.getValue(), index);
                }
            }
        }
    }

    /** Sets the row's header fields, except the id and the excluded ones, on the view's model as loaded data. */
    public static void fillDynamicObject2View(DynamicObject row, IFormView view, Set<String> excludes) {
        Set<String> skip = excludes == null ? Collections.emptySet() : excludes;
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                if (!"id".equals(e.getKey()) && !skip.contains(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
                    model.setValue(e.getKey(), e.getValue());
                }
            }
        } finally {
            model.endInit();
        }
    }
}
