// Stand-in for the platform host's convert service: pushes source rows of the store into new target bills through the registered rule and plug-in.
package kd.bos.servicehelper.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Registry;
import kd.bos.stub.Store;

public class ConvertServiceHelper {
    /** The operators of a rule's calculated field ("a - b + c"). */
    private static final Pattern OPERATOR = Pattern.compile("\\s+[-+]\\s+");

    /** A source path's value, or the sum/difference of the paths of a calculated field. */
    private static Object value(DynamicObject row, String expression) {
        // Only + and - between paths are understood here, whereas the platform's calculated fields
        // take fuller formulas.
        Matcher m = OPERATOR.matcher(expression);
        if (!m.find()) {
            return row.get(expression);
        }
        BigDecimal result = number(row.get(expression.substring(0, m.start())));
        int from = m.end();
        boolean minus = m.group().trim().equals("-");
        while (m.find()) {
            BigDecimal operand = number(row.get(expression.substring(from, m.start())));
            result = minus ? result.subtract(operand) : result.add(operand);
            from = m.end();
            minus = m.group().trim().equals("-");
        }
        BigDecimal operand = number(row.get(expression.substring(from)));
        return minus ? result.subtract(operand) : result.add(operand);
    }

    private static BigDecimal number(Object value) {
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /**
     * Reads the selected source bills (one source row per entry row when an entry field is read),
     * builds one target bill per source bill with the rule's field mapping (a source path, or
     * paths joined by " + " / " - " for a calculated field), and lets the convert
     * plug-in finish them. The targets are not saved.
     */
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        JSONObject rule = Registry.convertRule(source, target);
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("no conversion " + source + "->" + target);
            return result;
        }
        JSONObject fields = rule.getJSONObject("fields") == null ? new JSONObject() : rule.getJSONObject("fields");
        JSONObject entryFields = rule.getJSONObject("entryFields") == null ? new JSONObject()
                : rule.getJSONObject("entryFields");
        String entry = rule.getString("entry");
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        OperateOption option = OperateOption.create();
        for (Map.Entry<String, String> e : args.getCustomParams().entrySet()) {
            option.setVariableValue(e.getKey(), e.getValue());
        }
        AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Registry.convertPlugin(source, target);
        // This stub raises only afterBuildQueryParemeter and afterConvert on the plug-in, whereas
        // the platform's conversion raises further plug-in events between them.
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        if (plugin != null) {
            plugin.setContext(srcType, tgtType, option);
            plugin.afterBuildQueryParemeter(queryArgs);
        }
        Set<String> paths = new LinkedHashSet<>();
        paths.add("id");
        for (Object path : fields.values()) {
            paths.addAll(Arrays.asList(OPERATOR.split(path.toString())));
        }
        for (Object path : entryFields.values()) {
            paths.addAll(Arrays.asList(OPERATOR.split(path.toString())));
        }
        paths.addAll(queryArgs.getSrcFields());
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        Map<Object, List<DynamicObject>> bills = new LinkedHashMap<>();
        for (DynamicObject row : Query.select(source, String.join(",", paths),
                new QFilter("id", "in", pks).toArray(), null, 0, -1)) {
            bills.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row);
        }
        for (Object pk : pks) {
            if (!bills.containsKey(pk) && Store.get(source, pk) == null) {
                result.getBillReports().add(new SourceBillReport(pk, "source bill " + pk + " not found"));
            }
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        int index = 0;
        // Each source bill becomes its own target bill in this stub, whereas the platform's rules
        // can merge several source bills into one target.
        for (List<DynamicObject> rows : bills.values()) {
            DynamicObject bill = new DynamicObject(tgtType);
            bill.set("id", Store.nextId());
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                bill.set(f.getKey(), value(rows.get(0), f.getValue().toString()));
            }
            ExtendedDataEntity billEntity = new ExtendedDataEntity(bill, index, 0);
            billEntity.setValue("ConvertSource", rows);
            set.add(target, billEntity);
            if (entry != null) {
                DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(entry);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject entryRow = entryRows.addNew();
                    entryRow.set("id", Store.nextId());
                    for (Map.Entry<String, Object> f : entryFields.entrySet()) {
                        entryRow.set(f.getKey(), value(rows.get(i), f.getValue().toString()));
                    }
                    ExtendedDataEntity rowEntity = new ExtendedDataEntity(entryRow, index, i);
                    rowEntity.setValue("ConvertSource", Collections.singletonList(rows.get(i)));
                    set.add(entry, rowEntity);
                }
            }
            result.getTargets().add(bill);
            index++;
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String path : paths) {
            DynamicProperty prop = new DynamicProperty();
            prop.setName(path);
            fldProperties.put(path, prop);
        }
        if (plugin != null) {
            try {
                plugin.afterConvert(new AfterConvertEventArgs(set, fldProperties));
            } catch (RuntimeException e) {
                result.setSuccess(false);
                result.setMessage(String.valueOf(e.getMessage()));
                for (Object pk : bills.keySet()) {
                    result.getBillReports().add(new SourceBillReport(pk, String.valueOf(e.getMessage())));
                }
                result.getTargets().clear();
                return result;
            }
        }
        if (!result.getBillReports().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getBillReports().toString());
        }
        return result;
    }
}
