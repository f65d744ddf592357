package kd.imc.sim.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.imc.sim.JobScript;

public class BillBatchValidaterHelperTest {

    @Test
    public void everyDetailErrorOfTheBillComesBackInOneList() {
        String out = JobScript.run("validate-bill-details.json").get(0);
        JSONArray errors = JSON.parseArray(out.substring("result: ".length()).trim());
        assertEquals(out, 2, errors.size());
        assertTrue(errors.getString(0), errors.getString(0).startsWith("单据编号SO-2026-010第1行商品“办公桌”税额计算存在误差"));
        assertEquals("单据编号SO-2026-010第2行明细“商品名称”不能为空。", errors.getString(1));
    }
}
