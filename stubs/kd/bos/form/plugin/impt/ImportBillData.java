// Stand-in for the platform host's one bill read from an import file: its data and the file row it starts at.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    @JSONCreator
    public ImportBillData(@JSONField(name = "data") JSONObject data, @JSONField(name = "startIndex") int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
