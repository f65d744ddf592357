// Stand-in for the platform host's entry grid control: the entry rows of the model and the rows selected.
package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects these rows and makes focusRow the current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        record("selectRows " + Arrays.toString(rows) + " focus " + focusRow + " in");
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }
}
