// Part of the platform host stand-in: a form model over one DynamicObject with entry rows; setValue fires propertyChanged.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private String lastEntry;

    public DataModel(FormView view, String entityName) {
        this.view = view;
        this.data = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? read(data, key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return read(data, key);
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? read(rows.get(row), key) : null;
    }

    /** A field's value; an unset decimal field reads as zero, as on the platform. */
    private static Object read(DynamicObject target, String key) {
        Object value = target.get(key);
        return value == null && target.getDataEntityType().getProperty(key) instanceof DecimalProp ? BigDecimal.ZERO : value;
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(data, key, value, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        // A field not seen yet, set on a row, belongs to the entry last given a new row.
        if (entry == null && row >= 0 && lastEntry != null && data.getDataEntityType().getProperty(key) == null) {
            entry = lastEntry;
        }
        if (entry == null) {
            set(data, key, value, -1);
            return;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        if (row >= 0 && row < rows.size()) {
            set(rows.get(row), key, value, row);
        }
    }

    private void set(DynamicObject target, String key, Object value, int row) {
        // A base-data field set by its primary key takes the stored row, as the platform loads it.
        DynamicProperty field = target.getDataEntityType().getProperty(key);
        if (value != null && !(value instanceof DynamicObject) && field instanceof BasedataProp) {
            DynamicObject stored = Store.get(((BasedataProp) field).getBaseEntityId(), value);
            value = stored != null ? stored : value;
        }
        value = toFieldValue(field, value);
        Object old = target.get(key);
        // A drop-down or text field holds its value as text and a decimal field as a decimal, whatever the caller passes.
        if (value != null && !(value instanceof String) && (field instanceof kd.bos.entity.property.ComboProp
                || field instanceof kd.bos.entity.property.TextProp)) {
            value = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        } else if (value != null && !(value instanceof BigDecimal) && field instanceof DecimalProp) {
            value = value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        }
        target.set(key, value);
        view.record("setValue " + key + (row >= 0 ? "[" + row + "]" : "") + " = " + value);
        if (row >= 0) {
            refreshSums();
        }
        // A base-data field changes when it refers to another row.
        boolean sameRow = old instanceof DynamicObject && value instanceof DynamicObject
                && Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) value).getPkValue());
        if (initDepth == 0 && !Objects.equals(old, value) && !sameRow) {
            DynamicProperty prop = target.getDataEntityType().getProperty(key);
            if (prop == null) {
                prop = new TextProp();
                prop.setName(key);
            }
            view.firePropertyChanged(new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(Math.max(row, 0), target, old, value)}));
        }
    }

    /**
     * The value as the field keeps it, as the platform's model converts it: a decimal field keeps a
     * BigDecimal; a drop-down keeps its
     * item value as text (0.13 becomes "0.13", 2 becomes "2"); a base-data field given a primary
     * key keeps the referenced row (none for a blank key).
     */
    private static Object toFieldValue(DynamicProperty prop, Object value) {
        if (value == null || value instanceof String && !(prop instanceof BasedataProp)) {
            return value;
        }
        if (prop instanceof DecimalProp && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        if (prop instanceof ComboProp) {
            return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                    : String.valueOf(value);
        }
        if (prop instanceof BasedataProp && !(value instanceof DynamicObject)) {
            return "".equals(value) ? null
                    : BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) prop).getBaseEntityId());
        }
        return value;
    }

    /** The entry whose rows hold this field, or null for a header field. */
    private String entryOf(String key) {
        if (data.getDataEntityType().getProperty(key) != null && !(data.getDataEntityType().getProperty(key)
                instanceof kd.bos.entity.property.EntryProp)) {
            return null;
        }
        for (Object v : data.values().entrySet().toArray()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) v;
            if (e.getValue() instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) e.getValue()).getDynamicObjectType().getProperty(key) != null) {
                return (String) e.getKey();
            }
        }
        // An entry the form defines (its property on the entity type) before the model holds rows of it.
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp && ((kd.bos.entity.property.EntryProp) p)
                    .getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** Header fields the form fills with the sum of an entry field, set again when the entry changes. */
    void refreshSums() {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (!(p instanceof DecimalProp) || ((DecimalProp) p).getSumOf() == null) {
                continue;
            }
            String[] source = ((DecimalProp) p).getSumOf().split("\\.", 2);
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : data.getDynamicObjectCollection(source[0])) {
                sum = sum.add(row.getBigDecimal(source[1]));
            }
            Object old = data.get(p.getName());
            if (!(old instanceof BigDecimal) || ((BigDecimal) old).compareTo(sum) != 0) {
                data.set(p.getName(), sum);
                view.record("setValue " + p.getName() + " = " + sum);
            }
        }
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int createNewEntryRow(String entryKey) {
        lastEntry = entryKey;
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        withDefaults(rows.addNew());
        view.record("createNewEntryRow " + entryKey + " " + (rows.size() - 1));
        return rows.size() - 1;
    }

    /** Inserts a row (the given one, or a new one) at index; an index out of range appends. */
    public int createNewEntryRow(String entryKey, int index, DynamicObject row) {
        lastEntry = entryKey;
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = index < 0 || index > rows.size() ? rows.size() : index;
        rows.add(at, row == null ? withDefaults(new DynamicObject(rows.getDynamicObjectType())) : row);
        view.record("createNewEntryRow " + entryKey + " " + at);
        refreshSums();
        return at;
    }

    /** A new row holds the platform's defaults: 0 in decimal fields, false in check boxes. */
    private static DynamicObject withDefaults(DynamicObject row) {
        for (Object prop : row.getDataEntityType().getProperties()) {
            if (prop instanceof DecimalProp) {
                row.set(((DecimalProp) prop).getName(), BigDecimal.ZERO);
            } else if (prop instanceof BooleanProp) {
                row.set(((BooleanProp) prop).getName(), Boolean.FALSE);
            }
        }
        return row;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = createNewEntryRow(entryKey);
        }
        return out;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        view.record("deleteEntryData " + entryKey);
        refreshSums();
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        view.record("deleteEntryRows " + entryKey + " " + java.util.Arrays.toString(rows));
        refreshSums();
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public void updateCache() {
    }

    public void createNewData() {
        data = new DynamicObject(data.getDataEntityType());
    }
}
