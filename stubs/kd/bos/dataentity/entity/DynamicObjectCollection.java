// Stand-in for the platform host's entry collection: a list of DynamicObject rows of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("row"), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public int getRowCount() {
        return size();
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        if (row.get("seq") == null && parent != null) {
            row.set("seq", size() + 1);
        }
        return super.add(row);
    }

    /** Inserts a row; the rows after it move down and, in an entry, are numbered anew. */
    @Override
    public void add(int index, DynamicObject row) {
        row.setParent(parent);
        super.add(index, row);
        if (parent != null) {
            for (int i = 0; i < size(); i++) {
                get(i).set("seq", i + 1);
            }
        }
    }
}
