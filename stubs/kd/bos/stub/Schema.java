// Part of the platform host stand-in: applies schema.json (entity -> field kinds such as combo items or text lengths) to entity types.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;

public final class Schema {
    private static JSONObject schema;

    private Schema() {
    }

    private static synchronized JSONObject schema() {
        if (schema == null) {
            try (InputStream in = Schema.class.getResourceAsStream("/schema.json")) {
                schema = in == null ? new JSONObject()
                        : JSON.parseObject(new String(Registry.readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return schema;
    }

    /**
     * Fields of an entity: "text:N" (a text of at most N characters), "combo:v1=name1,v2=name2",
     * "decimal", "sum:entry.field" (a decimal the form fills with the sum of an entry field),
     * "entry:f1,f2:decimal,f3:text" (an entry with these fields, as the form's entry grid shows them) or
     * "boolean" or "basedata:entity" (a reference to a row of that entity).
     */
    public static <T extends DynamicObjectType> T apply(T type) {
        return apply(type, type.getName());
    }

    /** Fields of the rows of an entry of an entity, keyed "entity.entry". */
    public static DynamicObjectType applyEntry(String entity, DynamicObjectType rowType) {
        return apply(rowType, entity + "." + rowType.getName());
    }

    private static <T extends DynamicObjectType> T apply(T type, String key) {
        JSONObject fields = schema().getJSONObject(key);
        if (fields == null) {
            return type;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String spec = e.getValue().toString();
            DynamicProperty prop;
            if (spec.startsWith("entry:")) {
                DynamicObjectType rowType = type.entryType(e.getKey());
                for (String field : spec.substring(6).split(",")) {
                    String[] nameKind = field.split(":", 2);
                    if (nameKind.length > 1 && ("decimal".equals(nameKind[1]) || "text".equals(nameKind[1]))) {
                        DynamicProperty rowField = "decimal".equals(nameKind[1]) ? new DecimalProp() : new TextProp();
                        rowField.setName(nameKind[0]);
                        rowType.add(rowField);
                    } else {
                        rowType.register(nameKind[0], null);
                    }
                }
                continue;
            }
            if ("decimal".equals(spec) || spec.startsWith("sum:")) {
                DecimalProp decimal = new DecimalProp();
                decimal.setSumOf(spec.startsWith("sum:") ? spec.substring(4) : null);
                prop = decimal;
            } else if (spec.startsWith("combo:")) {
                ComboProp combo = new ComboProp();
                for (String item : spec.substring(6).split(",")) {
                    String[] kv = item.split("=", 2);
                    combo.getComboItems().add(new ValueMapItem(kv[0], new LocaleString(kv.length > 1 ? kv[1] : kv[0])));
                }
                prop = combo;
            } else if ("boolean".equals(spec)) {
                prop = new BooleanProp();
            } else if (spec.startsWith("basedata:")) {
                prop = new BasedataProp(spec.substring(9));
            } else {
                TextProp text = new TextProp();
                if (spec.startsWith("text:")) {
                    text.setMaxLenth(Integer.parseInt(spec.substring(5)));
                }
                prop = text;
            }
            prop.setName(e.getKey());
            type.add(prop);
        }
        return type;
    }
}
