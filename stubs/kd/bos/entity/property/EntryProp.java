// Stand-in for the platform host's entry (child table) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType rowType;

    public EntryProp(String name, DynamicObjectType rowType) {
        setName(name);
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return rowType;
    }
}
