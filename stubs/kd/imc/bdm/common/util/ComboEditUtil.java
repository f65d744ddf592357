// Replacement for the base-data module's drop-down utilities.
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ComboEditUtil {
    /** Shows the field's own options again (those its property defines), replacing options set by code. */
    public static void setComboEditDefault(AbstractFormPlugin plugin, String field) {
        List<ComboItem> items = new ArrayList<>();
        IDataEntityProperty property = plugin.getView().getModel().getDataEntityType().getProperty(field);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                items.add(new ComboItem(item.getName(), item.getValue()));
            }
        }
        ViewUtil.setComboItems(plugin.getView(), field, items);
    }
}
