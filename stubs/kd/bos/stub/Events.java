// Part of the platform host stand-in: builds the argument of a form event named in a launcher step.
package kd.bos.stub;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

public final class Events {
    private Events() {
    }

    public static Object create(String event, FormView view, JSONObject step) {
        Object source = step.containsKey("key") ? view.getControl(step.getString("key")) : view;
        return new EventObject(source);
    }
}
