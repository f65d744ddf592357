// Replacement for the base-data module's metadata utility: the extension (ISV) fields of an entity.
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class MetadataUtil {
    /** Field-key prefixes of the product's own fields; any other "prefix_name" field is an extension field. */
    private static final Set<String> PRODUCT_PREFIXES = new HashSet<>(Arrays.asList("sim", "bdm", "imc", "rim", "bos", "bd"));

    /**
     * The extension fields of the entity, on the header, its entries and their sub-entries (the keys
     * alone, no entry path), in the order met. An extension field has a key "prefix_name" whose prefix
     * is not one of the product's (sim, bdm, imc, rim, bos, bd); entries themselves are not listed.
     */
    public static List<String> getIsvEntityItems(String entityName) {
        List<String> fields = new ArrayList<>();
        collect(EntityMetadataCache.getDataEntityType(entityName), fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, List<String> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(((EntryProp) property).getDynamicCollectionItemPropertyType(), fields);
            } else if (isExtension(property.getName()) && !fields.contains(property.getName())) {
                fields.add(property.getName());
            }
        }
    }

    private static boolean isExtension(String key) {
        int sep = key.indexOf('_');
        return sep > 0 && sep < key.length() - 1 && !PRODUCT_PREFIXES.contains(key.substring(0, sep));
    }
}
