// Stand-in for the platform host's drop-down control: the items shown replace those of the field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** Shows these items; null empties the list. */
    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        record("setComboItems " + comboItems + " on");
    }
}
