// Stand-in for the platform host's custom (HTML) control: the data sent to it is kept and recorded.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class CustomControl extends Control {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        record("customData " + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect) + " to");
    }
}
