// Stand-in for the platform host's sub-entry property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, DynamicObjectType rowType) {
        super(name, rowType);
    }
}
