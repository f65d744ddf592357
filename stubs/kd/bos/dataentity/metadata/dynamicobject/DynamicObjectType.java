// Stand-in for the platform host's entity type: a name and the properties seen on its rows.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private boolean entryRowType;

    public DynamicObjectType(String name) {
        this.name = name;
        register("id", null);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** Adds a property for a field first set with this value; a schema property stays as it is. */
    public void register(String field, Object value) {
        if (properties.get(field) != null) {
            return;
        }
        DynamicProperty prop;
        if (value instanceof Date) {
            prop = new DateTimeProp();
        } else if (value instanceof DynamicObject) {
            prop = new BasedataProp(((DynamicObject) value).getDataEntityType().getName());
        } else {
            prop = new DynamicProperty();
        }
        prop.setName(field);
        properties.add(prop);
    }

    public void add(DynamicProperty prop) {
        IDataEntityProperty old = properties.get(prop.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(prop);
    }

    public void registerEntry(String field, DynamicObjectType rowType) {
        DynamicProperty prop = getProperty(field);
        if (!(prop instanceof EntryProp)) {
            add(entryProp(field, rowType));
        }
    }

    /** An entry of a bill, or a sub-entry when this type is itself the row type of an entry. */
    private EntryProp entryProp(String field, DynamicObjectType rowType) {
        rowType.entryRowType = true;
        return entryRowType ? new SubEntryProp(field, rowType) : new EntryProp(field, rowType);
    }

    /** The row type of an entry of this type, created on first use. */
    public DynamicObjectType entryType(String field) {
        DynamicProperty prop = getProperty(field);
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType rowType = kd.bos.stub.Schema.applyEntry(name, new DynamicObjectType(field));
        add(entryProp(field, rowType));
        return rowType;
    }
}
