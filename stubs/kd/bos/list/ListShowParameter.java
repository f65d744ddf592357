// Stand-in for the platform host's parameters of a list form to show (lookup, multi-select, list filters).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private boolean lookUp;
    private boolean multiSelect;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + (lookUp ? " lookup" : "") + (multiSelect ? " multi" : "")
                + (listFilterParameter.getQFilters().isEmpty() ? "" : " filter " + listFilterParameter.getQFilters());
    }
}
