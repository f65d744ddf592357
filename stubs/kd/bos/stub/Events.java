// Part of the platform host stand-in: builds the argument of a form event named in a launcher step.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.operate.FormOperate;

public final class Events {
    private Events() {
    }

    /**
     * The argument of an event step; its source is the control named by "key", else the view.
     * customEvent: key, eventName, eventArgs (text; JSON is passed as its text).
     * closedCallBack: actionId, returnData (see {@link #value}).
     * confirmCallBack: callBackId, result (a MessageBoxResult name, default Yes).
     * itemClick: itemKey, operationKey. afterF7Select: selected (pks). clientCallBack: name.
     * beforeDoOperation: operationKey. propertyChanged: field, row, oldValue, newValue.
     * billListHyperLinkClick: field, row.
     */
    public static Object create(String event, FormView view, JSONObject step) {
        Object source = step.containsKey("key") ? view.getControl(step.getString("key")) : view;
        switch (event) {
            case "customEvent":
                Object args = step.get("eventArgs");
                return new CustomEventArgs(source, step.getString("key"), step.getString("eventName"),
                        args == null || args instanceof String ? (String) args : JSON.toJSONString(args));
            case "closedCallBack":
                return new ClosedCallBackEvent(source, step.getString("actionId"), value(step.get("returnData")));
            case "confirmCallBack":
                return new MessageBoxClosedEvent(source, step.getString("callBackId"),
                        MessageBoxResult.valueOf(step.containsKey("result") ? step.getString("result") : "Yes"));
            case "itemClick":
                return new ItemClickEvent(source, step.getString("itemKey"), step.getString("operationKey"));
            case "afterF7Select":
                return new AfterF7SelectEvent(source, selected(step.getJSONArray("selected")));
            case "clientCallBack":
                return new ClientCallBackEvent(source, step.getString("name"));
            case "beforeDoOperation":
                return new BeforeDoOperationEventArgs(new FormOperate(step.getString("operationKey")));
            case "propertyChanged":
                return propertyChanged(view, step);
            case "billListHyperLinkClick":
                return new kd.bos.form.events.HyperLinkClickArgs(source, step.getString("field"), step.getIntValue("row"));
            default:
                return new EventObject(source);
        }
    }

    private static PropertyChangedArgs propertyChanged(FormView view, JSONObject step) {
        String field = step.getString("field");
        DynamicObject data = view.getModel().getDataEntity();
        DynamicProperty prop = data.getDataEntityType().getProperty(field);
        if (prop == null) {
            prop = new TextProp();
            prop.setName(field);
        }
        return new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(step.getIntValue("row"), data,
                Launcher.value(field, step.get("oldValue")), Launcher.value(field, step.get("newValue")))});
    }

    static ListSelectedRowCollection selected(JSONArray pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int i = 0; pks != null && i < pks.size(); i++) {
            Object pk = pks.get(i);
            ListSelectedRow row = new ListSelectedRow(pk instanceof Number ? (Object) ((Number) pk).longValue() : pk);
            row.setRowKey(i);
            rows.add(row);
        }
        return rows;
    }

    /**
     * A value from a step: {"$selected": [pks]} gives selected list rows, {"$load": entity, "id": pk}
     * a stored row, {"$entity": entity, ...} a new row, {"$class": name, ...} an object of that class;
     * other objects give maps and arrays lists of such values.
     */
    public static Object value(Object json) {
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            if (obj.containsKey("$selected")) {
                return selected(obj.getJSONArray("$selected"));
            }
            if (obj.containsKey("$load") || obj.containsKey("$entity")) {
                return Launcher.dynamicObject(obj);
            }
            if (obj.containsKey("$class")) {
                JSONObject rest = new JSONObject(true);
                rest.putAll(obj);
                rest.remove("$class");
                try {
                    return rest.toJavaObject(Class.forName(obj.getString("$class")));
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : obj.entrySet()) {
                map.put(e.getKey(), value(e.getValue()));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) json) {
                list.add(value(o));
            }
            return list;
        }
        return json;
    }
}
