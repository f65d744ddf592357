/*
 * Drives bill validation helpers through scripted calls and checks each step's text for a success
 * flag or a specific error message. It covers special industry info on lease rows, validation of
 * single bills, the collect-all mode, checks made at save time, and later checks of the push
 * payload. Steps in one script run in order and each assertion picks its step by index. Inserting
 * a step into a script therefore shifts every later index.
 */
package kd.imc.sim.common.helper;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.JobScript;

public class BillValidaterHelperTest {

    @Test
    public void aLeaseRowWithoutIndustryNumberIsNotTiedToThePreviousRowsEstate() {
        String out = JobScript.run("special-industry-info.json").get(0);
        // The second row carries only its own address, with no estate number taken over from the
        // row before it.
        assertTrue(out, out.contains("\"salebasedata\":71,\"specialIndustryNumber\":\"BDC-001\"},{\"detailAddress\":\"福田区深南大道2号\"}]"));
    }

    @Test
    public void validBillInvoicePassesASoundBillAndGivesEachBrokenRuleItsMessage() {
        List<String> steps = JobScript.run("validate-bill-invoice.json");
        // Step 0 is a sound bill; steps 1 to 4 each break one rule: row tax error, original total
        // differing by more than 10, missing buyer name, and missing seller tax number.
        assertTrue(steps.get(0), steps.get(0).contains("\"success\":true"));
        assertTrue(steps.get(1), steps.get(1).contains("第1行商品“办公桌”税额计算存在误差"));
        assertTrue(steps.get(2), steps.get(2).contains("原始价税合计与价税合计相差应小于等于10"));
        assertTrue(steps.get(3), steps.get(3).contains("请填写单据编号SO-2026-004的“购方名称”"));
        assertTrue(steps.get(4), steps.get(4).contains("“销方纳税人识别号”不能为空"));
    }

    @Test
    public void checkBackAllReturnsTheDetailErrorsAsData() {
        JSONObject script = JobScript.load("validate-bill-invoice.json");
        JSONObject step = script.getJSONArray("steps").getJSONObject(1);
        // Sets checkBackAll on the third argument of the second step, the one whose bill has a row
        // tax error.
        step.getJSONArray("args").getJSONObject(2).put("checkBackAll", true);
        // Replacing the steps with an array holding only that step makes it step 0 of the run.
        script.put("steps", new Object[] {step});
        String out = JobScript.run(script).get(0);
        // In this mode the call fails with code 9999 and the detail errors come back in the data
        // array.
        assertTrue(out, out.contains("\"errorCode\":\"9999\""));
        assertTrue(out, out.contains("\"data\":[\"单据编号SO-2026-002第1行商品“办公桌”税额计算存在误差"));
    }

    @Test
    public void saveTimeChecksOfAnOriginalBill() {
        List<String> steps = JobScript.run("save-time-checks.json");
        // The period start and end are joined by a single space.
        assertTrue(steps.get(0), steps.get(0).contains("\"perioddate\":\"2026-03 2026-11\""));
        // "result: null" marks a check that passed.
        assertTrue(steps.get(1), steps.get(1).startsWith("result: null"));
        assertTrue(steps.get(2), steps.get(2).contains("“代收车船税”特殊票种只能开具“数电票（普通发票）”"));
        assertTrue(steps.get(3), steps.get(3).contains("单据编号：SO-2026-023,单位栏必须为:辆"));
        assertTrue(steps.get(4), steps.get(4).startsWith("result: null"));
        assertTrue(steps.get(5), steps.get(5).contains("单据SO-2026-022的第1行附加要素值格式有误"));
        assertTrue(steps.get(6), steps.get(6).contains("单据SO-2026-023第1行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空"));
        assertTrue(steps.get(7), steps.get(7).startsWith("result: null"));
        // The tax number has 22 characters, above the limit of 20.
        assertTrue(steps.get(8), steps.get(8).contains("“购方税号”91310000MA1FL0001X0000可开具发票字符长度应小于等于20"));
        // The last step returns a structured error that carries a code, the record id 22 and a
        // title.
        assertTrue(steps.get(9), steps.get(9).contains("\"errorCode\":\"errorcode_001\"") && steps.get(9).contains("\"pkValue\":22")
                && steps.get(9).contains("\"title\":\"附加要素校验\""));
    }

    @Test
    public void pushPayloadSpecialTypeAndPeriodChecks() {
        // The same script is checked in steps 0 to 9 by OriginalBillValidateHelperTest; here steps
        // 10 to 15 alternate a passing case with a failing one.
        List<String> steps = JobScript.run("validate-push-payload.json");
        assertTrue(steps.get(10), steps.get(10).startsWith("result: null"));
        assertTrue(steps.get(11), steps.get(11).contains("减按征税类型有误"));
        assertTrue(steps.get(12), steps.get(12).startsWith("result: null"));
        assertTrue(steps.get(13), steps.get(13).contains("机动车增值税发票“数量”应为“正整数”"));
        assertTrue(steps.get(14), steps.get(14).startsWith("result: null"));
        assertTrue(steps.get(15), steps.get(15).contains("税款所属期“起止日期”的格式应为:yyyy-MM"));
    }
}
