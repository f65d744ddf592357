/*
 * Runs invoice-import-checks.json, whose steps validate imported invoice rows, and reads each
 * step's printed result and its messages, which are keyed by strings such as "0#11". The third
 * test edits the first row passed to step 1 so that it falls under the export policy with a zero
 * rate, and then runs the edited script.
 */
package kd.imc.sim.formplugin.issuing.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.JobScript;

public class InvoiceImportDialogUtilTest {

    @Test
    public void blankTaxElectronicSpecialAndOversizedDiscountAreReported() {
        List<String> steps = JobScript.run("invoice-import-checks.json");
        String base = steps.get(5);
        // Step 5 must fail with a conversion message under 0#11 and the address-phone message
        // under 0#3, so two problems in one row are both reported rather than only the first.
        assertTrue(base, base.startsWith("result: false") && base.contains("\"0#11\":\"税额：类型转换不正确")
                && base.contains("\"0#3\":\"购方地址电话：开具专票时，请填写“购方地址电话”。\""));
        // Step 6 requires the discount line's amount to be smaller than the goods line's amount,
        // reported under key 0#10.
        assertTrue(steps.get(6), steps.get(6).contains("\"0#10\":\"金额：“折扣行”的“金额”应小于“商品行”的“金额”。\""));
    }

    @Test
    public void goodRowsPassAndBadRowsCarryMessages() {
        List<String> steps = JobScript.run("invoice-import-checks.json");
        // Step 0 must put issuetype "1", invoicestatus "3", taxpremark "1" and taxrate "0" into
        // its row.
        assertTrue(steps.get(0), steps.get(0).contains("\"issuetype\":\"1\",\"invoicestatus\":\"3\",\"taxpremark\":\"1\",\"taxrate\":\"0\""));
        String base = steps.get(1);
        assertTrue(base, base.startsWith("result: false") && base.contains("\"simplegoodsname\":\"*家具*\""));
        // The seller tax number message goes under 0#2 and the tax error limit of 0.06 under 0#11,
        // both for the same row.
        assertTrue(base, base.contains("\"0#2\":\"销方税号：“销方税号”与当前组织不一致。\"")
                && base.contains("\"0#11\":\"税额：明细行单行“税额误差”应小于等于0.06。\""));
        // No message with the invoice code label may appear among step 1's messages.
        assertFalse(base, base.contains("发票代码："));
        assertTrue(steps.get(2), steps.get(2).startsWith("result: true"));
        assertTrue(steps.get(3), steps.get(3).contains("\"0#12\":\"税率：“折扣行”的“税率”应与“被折扣行（商品行）”保持一致。\""));
        String vehicles = steps.get(4);
        // Vehicle messages are keyed by number: key 4 holds the duplicate code-and-number message
        // and key 5 the empty-number message.
        assertTrue(vehicles, vehicles.contains("\"messages\":{4:[\"该发票代码144031900110号码00000700在系统中已经存在\""));
        assertTrue(vehicles, vehicles.contains("5:[\"发票号码不能为空。\""));
        // No list of messages may appear under key 3.
        assertFalse(vehicles, vehicles.contains("3:["));
    }

    @Test
    public void zeroRateRowUnderTheExportPolicyIsAcceptedAndMarked() {
        JSONObject script = JobScript.load("invoice-import-checks.json");
        JSONObject row = script.getJSONArray("steps").getJSONObject(1).getJSONArray("args").getJSONArray(0).getJSONObject(0);
        // All three fields are set together: taxpremark "1", the policy text 出口退税 and rate "0".
        row.put("taxpremark", "1");
        row.put("zzstsgl", "出口退税");
        row.put("taxrate", "0");
        String base = JobScript.run(script).get(1);
        // The row must gain zerotaxmark "0" and must carry no policy-mismatch message.
        assertTrue(base, base.contains("\"zerotaxmark\":\"0\""));
        assertFalse(base, base.contains("优惠政策内容匹配不正确"));
    }
}
