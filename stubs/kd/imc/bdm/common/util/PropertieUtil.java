// Replacement for the base-data module's property lists of an entity.
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class PropertieUtil {
    /** The entity's head fields joined by commas. */
    public static String getAllPropertiesSplitByComma(String entityName) {
        return getAllPropertiesSplitByComma(entityName, false);
    }

    /** The entity's head fields joined by commas; with withEntry also each entry's fields as "entry.field". */
    public static String getAllPropertiesSplitByComma(String entityName, boolean withEntry) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (property instanceof EntryProp) {
                if (withEntry) {
                    DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                    for (IDataEntityProperty rowProperty : rowType.getProperties()) {
                        if (!(rowProperty instanceof EntryProp)) {
                            names.add(property.getName() + "." + rowProperty.getName());
                        }
                    }
                }
            } else {
                names.add(property.getName());
            }
        }
        return String.join(",", names);
    }
}
