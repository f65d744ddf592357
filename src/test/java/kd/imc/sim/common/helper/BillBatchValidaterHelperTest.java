/*
 * Tests batch validation of bill details through a scripted call whose output is "result: "
 * followed by a JSON array of error messages. One test changes the loaded script before running
 * it, adding an issue setting and lengthening one goods name. The other runs the script unchanged
 * as the baseline.
 */
package kd.imc.sim.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.JobScript;

public class BillBatchValidaterHelperTest {

    @Test
    public void underTheSplitSettingAnOverlongGoodsNameIsCutNotRejected() {
        JSONObject script = JobScript.load("validate-bill-details.json");
        // Replaces the script's setting rows with a single row whose fieldtolong is "2".
        script.getJSONObject("data").put("bdm_issue_inv_setting", JSON.parseArray("[{\"id\":1,\"org\":0,\"fieldtolong\":\"2\"}]"));
        JSONObject detail = script.getJSONArray("steps").getJSONObject(0).getJSONArray("args").getJSONObject(0)
                .getJSONArray("billDetail").getJSONObject(2);
        // "*家具*" and 45 characters make 96 GBK bytes, over the 92 a paper invoice takes
        detail.put("goodsName", StringUtils.repeat("文件柜", 15));
        String out = JobScript.run(script).get(0);
        // The output begins with "result: ", which is removed before the rest is parsed as a JSON
        // array.
        JSONArray errors = JSON.parseArray(out.substring("result: ".length()).trim());
        // The count matches the unchanged script's two errors, so the lengthened name added no
        // error of its own.
        assertEquals(out, 2, errors.size());
    }

    @Test
    public void everyDetailErrorOfTheBillComesBackInOneList() {
        String out = JobScript.run("validate-bill-details.json").get(0);
        JSONArray errors = JSON.parseArray(out.substring("result: ".length()).trim());
        assertEquals(out, 2, errors.size());
        // Errors from different detail rows are gathered into one list, in row order.
        assertTrue(errors.getString(0), errors.getString(0).startsWith("单据编号SO-2026-010第1行商品“办公桌”税额计算存在误差"));
        assertEquals("单据编号SO-2026-010第2行明细“商品名称”不能为空。", errors.getString(1));
    }
}
