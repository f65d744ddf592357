/*
 * Copies extension-field values between two bill types. getHeadAndItemIsvField starts from the
 * extension fields MetadataUtil reports for the source entity. It keeps those that also exist on
 * the target entity, once for the header and once for one named entry, through collectCommonFields
 * and getEntryType. The two resulting lists are the field names to pass to setExtField, for a
 * header object or for each entry row.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.imc.bdm.common.util.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 扩展字段（二开字段）处理：两张单据共有的扩展字段的取值复制
 */
public class ExtHelper {

    private ExtHelper() {
    }

    /**
     * 源单据的扩展字段值复制到目标单据（目标上同名字段），源单据没有的字段跳过
     *
     * @param source 源单据（或分录行）
     * @param target 目标单据（或分录行）
     * @param extFields 扩展字段标识
     */
    public static void setExtField(DynamicObject source, DynamicObject target, List<String> extFields) {
        if (source == null || target == null || CollectionUtils.isEmpty(extFields)) {
            return;
        }
        for (String field : extFields) {
            // Only the source is checked for the property; each listed name the source holds is
            // passed to target.set.
            if (source.containsProperty(field)) {
                target.set(field, source.get(field));
            }
        }
    }

    /**
     * 源单据与目标单据共有的扩展字段
     *
     * @param sourceEntity 源单据实体
     * @param sourceEntry 源单据明细分录
     * @param targetEntity 目标单据实体
     * @param targetEntry 目标单据明细分录
     * @return key：单头共有的扩展字段；value：明细分录共有的扩展字段
     */
    public static Pair<List<String>, List<String>> getHeadAndItemIsvField(String sourceEntity, String sourceEntry,
                                                                         String targetEntity, String targetEntry) {
        List<String> headFields = new ArrayList<>(4);
        List<String> itemFields = new ArrayList<>(4);
        // Only the source entity's extension fields are considered, so an extension field that
        // exists only on the target is never collected.
        List<String> isvFields = MetadataUtil.getIsvEntityItems(sourceEntity);
        if (CollectionUtils.isEmpty(isvFields)) {
            return Pair.of(headFields, itemFields);
        }
        Set<String> isvFieldSet = new HashSet<>(isvFields);
        DynamicObjectType sourceType = EntityMetadataCache.getDataEntityType(sourceEntity);
        DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
        // Header fields are compared on the top-level types; entry properties there are skipped by
        // collectCommonFields.
        collectCommonFields(sourceType, targetType, isvFieldSet, headFields);
        DynamicObjectType sourceItemType = getEntryType(sourceType, sourceEntry);
        DynamicObjectType targetItemType = getEntryType(targetType, targetEntry);
        // If either entry name is not an entry on its entity, the item list stays empty while the
        // header fields are still returned.
        if (sourceItemType != null && targetItemType != null) {
            collectCommonFields(sourceItemType, targetItemType, isvFieldSet, itemFields);
        }
        return Pair.of(headFields, itemFields);
    }

    private static void collectCommonFields(DynamicObjectType sourceType, DynamicObjectType targetType,
                                            Set<String> isvFieldSet, List<String> fields) {
        for (IDataEntityProperty property : sourceType.getProperties()) {
            String name = property.getName();
            // Entry properties, names outside the extension set and names already collected are
            // skipped, so each name appears at most once.
            if (property instanceof EntryProp || !isvFieldSet.contains(name) || fields.contains(name)) {
                continue;
            }
            IDataEntityProperty targetProperty = targetType.getProperty(name);
            // A target property of the same name that is itself an entry does not count as common.
            if (targetProperty != null && !(targetProperty instanceof EntryProp)) {
                fields.add(name);
            }
        }
    }

    private static DynamicObjectType getEntryType(DynamicObjectType type, String entry) {
        IDataEntityProperty property = type.getProperty(entry);
        // The instanceof test also covers an entry name absent from the type, which yields null
        // here.
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getDynamicCollectionItemPropertyType();
        }
        return null;
    }
}
