/*
 * Runs the gift-receipt code check over several bills and reads one step. The result line must
 * start with "failed [11] ". Bills 12, 13 and 14 are each reported with their own reason: unequal
 * payment and bill totals, an existing receipt code, and a failed organization mapping.
 */
package kd.imc.sim.formplugin.billcenter.op;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class SimIsomerismBillGiftReceiptCreateOpTest {

    @Test
    public void receiptCodeCheckPassesBalancedBillOnly() {
        String result = JobScript.run("billcenter-gift-receipt.json").get(0);
        assertTrue(result, result.contains("result: failed [11] "));
        assertTrue(result, result.contains("12: 单据编号H-012“支付明细汇总金额”与“账单总金额”不等，不能生成“小票码”。"));
        assertTrue(result, result.contains("13: 该账单已经生产了小票码“GR-0001”，若要重新生成，请先失效掉原小票码。"));
        assertTrue(result, result.contains("14: 单据编号H-014业务系统的组织映射关系匹配失败，不能生成小票码。"));
    }
}
