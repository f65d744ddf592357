// Replacement for the sibling base-data module's FileField: one column of an imported spreadsheet.
package kd.imc.bdm.common.model;

public class FileField {

    /** The entity field the column fills (e.g. "invoicecode"). */
    private String key;
    /** The column's title in the spreadsheet. */
    private String name;
    /** The column's index in the sheet (0-based). */
    private int index;
    /** Whether the column must hold a value. */
    private boolean required;

    public FileField() {
    }

    public FileField(String key, String name, int index) {
        this.key = key;
        this.name = name;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
