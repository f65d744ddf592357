/*
 * Runs match-bill-check.json and asserts on the view setValue lines that each step printed: step 2
 * queries a match bill and its candidate invoices, and later steps write the check results. The
 * bracketed [0] and [1] in those lines are grid row indexes.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class MatchBillOriInvoiceCheckPluginTest {

    @Test
    public void checkWithoutSelectedBillItemAsksForOne() {
        List<String> steps = JobScript.run("match-bill-check.json");
        // Step 7's output must hold the tip that asks for a 匹配单明细 row.
        assertTrue(steps.get(7), steps.get(7).contains("tip: 请选择“匹配单明细”。"));
    }

    @Test
    public void queryFillsBillAndInvoicesAndCheckFillsTheResults() {
        List<String> steps = JobScript.run("match-bill-check.json");
        String query = steps.get(2);
        // the matched row is left out; the pending amount adds the earlier matched part
        assertTrue(query, query.contains("setValue billitemid[0] = 2011"));
        // Only one bill row may be filled, so a second row index in the output fails the test.
        assertTrue(query, !query.contains("billitemid[1]"));
        assertTrue(query, query.contains("setValue unmatchamount[0] = -200.00"));
        // The rule text is matched in full, including the rule name, its code MR001 and the header
        // field buyertaxno.
        assertTrue(query, query.contains("setValue rule = 匹配规则名称为“按商品名称匹配蓝票”，规则编码“MR001”，匹配表头字段“buyertaxno”。"));
        assertTrue(query, query.contains("invoicetype in (电子发票（普通发票）, 增值税电子普通发票") && query.contains("invoicestatus in (正常, 部分红冲)"));
        assertTrue(query, query.contains("setValue invoiceno[0] = 25442000000000002101") && query.contains("setValue invoiceno[1] = 25442000000000002102"));
        // Row 0's result is blank, so the printed line ends straight after the equals sign and a
        // space.
        assertTrue(steps.get(3), steps.get(3).contains("setValue result[0] = \n"));
        // Row 1 fails because its remaining red-reversible amount must not be below 0.
        assertTrue(steps.get(3), steps.get(3).contains("setValue result[1] = 明细“剩余可红冲金额”应大于等于0。"));
        assertTrue(steps.get(5), steps.get(5).contains("setValue result[0] = “goodsname”不一致，单据值*纸制品*打印纸，发票值*纸制品*复印纸。"));
    }
}
