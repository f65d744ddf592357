/*
 * Runs match-bill-create.json: step 0 builds a match bill from a negative bill, step 2 saves match
 * bills and their relation rows, step 3 refuses a second match of the same lines, and steps 4 and
 * 5 save each original bill's comprehensive status.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class MinusBillMatchHelperTest {

    @Test
    public void matchBillsAreCreatedSavedAndTheBillsGetTheirOverallStatus() {
        List<String> steps = JobScript.run("match-bill-create.json");
        // the first number of a merged bill; amount is the remaining valid amount less its tax
        assertTrue(steps.get(0), steps.get(0).contains("result: {\"id\":81,\"billno\":\"NEG-081\""));
        // The tax here is 0.13 of the amount: -39.00 on -300.00.
        assertTrue(steps.get(0), steps.get(0).contains("\"amount\":-300.00,\"tax\":-39.00"));
        assertTrue(steps.get(0), steps.get(0).contains("\"itemmatchstatus\":\"2\""));
        String save = steps.get(2);
        // Merged bills are saved with both numbers joined by a comma in sbillno, while tbillno
        // keeps only the first number.
        assertTrue(save, save.contains("store: save sim_matchbill_relation 100000000000000001 {\"sbillid\":81,\"sbillno\":\"NEG-081,NEG-081B\",\"sdetailid\":811,\"tbillid\":81,\"tbillno\":\"NEG-081\""));
        assertTrue(save, save.contains("store: save sim_match_bill 82 "));
        // This bill's line has no remaining amount, tax or number left; its match status is "1"
        // and its confirm amount is -339.00.
        assertTrue(save, save.contains("\"remainvalidamount\":0,\"remainvalidtax\":0,\"remainvalidnum\":0,\"matchinvoiceno\":\"0\"}],\"matchstatus\":\"1\",\"confirmstate\":\"2\",\"confirmamount\":-339.00,\"operatebatch\":\"OB20260301red\""));
        // The other saved match bill ends with matchstatus "2" and a confirm amount of -100.00.
        assertTrue(save, save.contains("\"matchstatus\":\"2\",\"confirmstate\":\"2\",\"confirmamount\":-100.00"));
        // The refusal names the merged lines by the same comma-joined number, NEG-081,NEG-081B.
        assertTrue(steps.get(3), steps.get(3).contains("单据编号NEG-081,NEG-081B明细已生成匹配单，不允许重复匹配。"));
        // fully matched, its red confirm uploaded and pushed: 37; partly matched, nothing uploaded: 32
        assertTrue(steps.get(4), steps.get(4).contains("store: save sim_original_bill 81 ") && steps.get(4).contains("\"comprehensivestatus\":\"37\""));
        assertTrue(steps.get(5), steps.get(5).contains("store: save sim_original_bill 82 ") && steps.get(5).contains("\"comprehensivestatus\":\"32\""));
    }
}
