// Stand-in for the platform host's bill list control: the list of the form's entity and the rows selected in it.
package kd.bos.list;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private String entryEntity = "";

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
        record("select " + this.selectedRows + " in");
    }

    /** The row in focus: the last one selected, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getView().getEntityId());
    }

    public IListModel getListModel() {
        return this::getEntityType;
    }

    /** The entry the list shows rows of; empty for a list of bills. */
    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    /** The list's filter on its main organisation: the current one. */
    public QFilter getMainOrgQFilter() {
        return new QFilter("org", "=", RequestContext.get().getOrgId());
    }
}
