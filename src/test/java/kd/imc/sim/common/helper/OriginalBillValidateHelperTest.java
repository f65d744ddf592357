/*
 * Runs the push-payload validation script and checks steps 0 to 9. "result: null" means the bill
 * passed; any other output holds the message of the first rule the bill broke. Steps 10 onward of
 * the same script are checked in BillValidaterHelperTest.
 */
package kd.imc.sim.common.helper;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class OriginalBillValidateHelperTest {

    @Test
    public void pushedBillsPassOrFailWithTheFirstBrokenRule() {
        List<String> steps = JobScript.run("validate-push-payload.json");
        assertTrue(steps.get(0), steps.get(0).startsWith("result: null"));
        // The row count in the totals differs from the number of details.
        assertTrue(steps.get(1), steps.get(1).contains("合计明细行数与实际单据明细数量不一致"));
        // The bill number breaks the numbering rule.
        assertTrue(steps.get(2), steps.get(2).contains("“单据编号”不符合规则"));
        assertTrue(steps.get(3), steps.get(3).startsWith("result: null"));
        // One order may not carry several different batch numbers.
        assertTrue(steps.get(4), steps.get(4).contains("不能出现多个不同批次号订单"));
    }

    @Test
    public void buyerAndSellerLengthsAndMail() {
        List<String> steps = JobScript.run("validate-push-payload.json");
        assertTrue(steps.get(5), steps.get(5).startsWith("result: null"));
        // A buyer tax number over 20 characters is rejected.
        assertTrue(steps.get(6), steps.get(6).contains("购买方纳税人识别号长度不能超过20个字符"));
        assertTrue(steps.get(7), steps.get(7).startsWith("result: null"));
        assertTrue(steps.get(8), steps.get(8).contains("收票邮箱格式不正确"));
        // Only invoice types 01 and 02 are accepted.
        assertTrue(steps.get(9), steps.get(9).contains("发票类型只能为01（数电专票）或02（数电普票）"));
    }
}
