/*
 * Exercises original-bill helpers that fill seller, drawer and goods data from settings, strategy
 * and mapping, and that release blue invoices when voided and red bills are deleted. The fill
 * tests read step outputs. The release test instead reads records left in Store after the script
 * has run, looking them up by entity name and id.
 */
package kd.imc.sim.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.imc.sim.JobScript;

public class OriginalBillHelperTest {

    @Test
    public void aGoodsInfoWhoseExpenseItemComesFirstStillMatchesByItsMaterial() {
        JSONObject script = JobScript.load("fill-seller-drawer-goods.json");
        // Puts an item with sourcetype "3" at the front of the first goods info, so the material
        // item is no longer first.
        script.getJSONObject("data").getJSONArray("bdm_goods_info").getJSONObject(0).getJSONArray("bdm_goods_info_item")
                .add(0, JSON.parseObject("{\"sourcetype\":\"3\"}"));
        // subList excludes its end index, so only steps 4 and 5 remain and output index 1 is the
        // old step 5.
        script.put("steps", script.getJSONArray("steps").subList(4, 6));
        String out = JobScript.run(script).get(1);
        assertTrue(out, out.startsWith("result: {") && out.contains("{\"material\":{\"id\":801"));
    }

    @Test
    public void sellerDrawerAndGoodsAreFilledFromSettingsStrategyAndMapping() {
        List<String> steps = JobScript.run("fill-seller-drawer-goods.json");
        assertTrue(steps.get(0), steps.get(0).contains("\"billNo\":\"SO-A-101\",\"billProperty\":0,\"buyerProperty\":0,"
                + "\"checkAmountDiff\":false,\"fromBillPush\":false,\"includeTaxFlag\":0,\"normalRowCheck\":false,"
                + "\"notCheckTaxDiff\":false,\"priority\":0,\"sellerAddressAndTel\":\"深圳市南山区科技园A座 0755-26660001\""));
        // Step 0 holds more than one bill: one takes its address from settings, another keeps the
        // address and bank it was given.
        assertTrue(steps.get(0), steps.get(0).contains("\"sellerAddressAndTel\":\"自填地址 0755-00000000\","
                + "\"sellerBankAndAccount\":\"中国银行福田支行 755800000000002\""));
        assertTrue(steps.get(1), steps.get(1).contains("\"salerbank\":\"招商银行南山支行 755900000000001\"}"));
        assertTrue(steps.get(1), steps.get(1).contains("\"saleraddr\":\"深圳市福田区中心区B座 0755-83330002\""));
        assertTrue(steps.get(2), steps.get(2).contains("\"drawer\":\"李四\",\"payee\":\"王五\",\"reviewer\":\"赵六\""));
        assertTrue(steps.get(3), steps.get(3).contains("\"goodsCode\":\"GI-DESK\",\"goodsId\":901,\"goodsName\":\"办公桌（实木）\""));
        // A detail row that fails to match is reported in failInfo, while matched rows still
        // receive code, id and name.
        assertTrue(steps.get(3), steps.get(3).contains("\"failInfo\":[\"单据编号“SO-A-031”明细行办公椅，匹配失败。\"]"));
        assertTrue(steps.get(5), steps.get(5).contains("\"usedItems\":[{\"material\":{\"id\":801"));
        // The final step passes with a null result.
        assertTrue(steps.get(6), steps.get(6).startsWith("result: null"));
    }

    @Test
    public void deletingVoidedAndRedBillsReleasesTheBlueInvoices() {
        JobScript.run("release-occupancy.json");
        // compareTo is used for amounts below so that a different scale, such as 200.0 against
        // 200.00, still counts as equal; BigDecimal.equals would fail it.
        assertEquals("0", Store.get("sim_vatinvoice", 41L).getString("occupystatus"));
        DynamicObject blue = Store.get("sim_vatinvoice", 42L);
        assertEquals("0", blue.getString("occupystatus"));
        DynamicObject linked = blue.getDynamicObjectCollection("items").get(0);
        // The linked item gets back 200.00 of red amount and 26.00 of red tax, which is 13% of
        // 200.00.
        assertEquals(0, new BigDecimal("200.00").compareTo(linked.getBigDecimal("itemremainredamount")));
        assertEquals(0, new BigDecimal("26.00").compareTo(linked.getBigDecimal("itemremainredtax")));
        // The second item of the same blue invoice gets back 100.00.
        assertEquals(0, new BigDecimal("100.00").compareTo(blue.getDynamicObjectCollection("items").get(1)
                .getBigDecimal("itemremainredamount")));
        // The wide invoice records are released and restored in the same way.
        assertEquals("0", Store.get("sim_wide_invoice", 4202L).getString("occupystatus"));
        assertEquals(0, new BigDecimal("200.00").compareTo(Store.get("sim_wide_invoice", 4201L)
                .getBigDecimal("itemremainredamount")));
    }
}
