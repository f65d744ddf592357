/*
 * Runs match-bill-red.json, whose step 0 creates red documents for match bills and whose step 1
 * shows the related documents. The first test edits one quantity in the loaded data before
 * running; the second runs the script as stored and checks which document each invoice type yields
 * and the relation rows that tie bill lines to it.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.JobScript;

public class MatchBillRedHelperTest {

    @Test
    public void recomputedQuantityGivesTheMatchingTaxUnitPrice() {
        JSONObject script = JobScript.load("match-bill-red.json");
        // 8 × 10.00 disagrees with the amount 100.00, so the red invoice line's quantity becomes -10
        script.getJSONObject("data").getJSONArray("sim_match_bill").getJSONObject(2).getJSONArray("sim_original_bill_item")
                .getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0).put("oriitemnum", 8);
        String step = JobScript.run(script).get(0);
        // With rate 0.13, the amount 100.00 gives 113.00 including tax, and 113.00 divided by 10
        // gives a tax unit price of 11.3; the line's remaining red amount and tax both end at 0.
        assertTrue(step, step.contains("\"goodsname\":\"*纸制品*便签\",\"goodscode\":\"1060201070000000000\",\"unit\":\"本\",\"taxrate\":0.13,\"num\":-10,")
                && step.contains("\"originalinvoiceitemid\":831,\"itemremainredamount\":0,\"itemremainredtax\":0,\"taxunitprice\":11.3}"));
    }

    @Test
    public void redConfirmRedInfoAndRedInvoiceAreCreatedPerInvoiceType() {
        List<String> steps = JobScript.run("match-bill-red.json");
        String step = steps.get(0);
        // all-electronic: one red confirm for the blue invoice, one relation per row
        assertTrue(step, step.contains("operation: save sim_red_confirm_bill success [100000000000000001]"));
        // The red confirm totals are consistent: -700.00 at 0.13 gives tax -91.00, and together
        // they make -791.00.
        assertTrue(step, step.contains("\"invoiceamount\":-700.00,\"totaltax\":-91.00,\"totalamount\":-791.00"));
        assertTrue(step, step.contains("store: save sim_match_inv_relation 100000000000000004 {\"sbillid\":71,\"sbillno\":\"NEG-071\",\"sdetailid\":711,\"ssubdetailid\":7111,\"tbillid\":100000000000000001"));
        assertTrue(step, step.contains("\"sbillid\":71,\"sbillno\":\"NEG-071\",\"sdetailid\":712,\"ssubdetailid\":7121,\"tbillid\":100000000000000001"));
        // paper special: a red info
        assertTrue(step, step.contains("store: save sim_red_info 100000000000000006 "));
        // The red info keeps the blue invoice's code, number and issue time, along with the reason
        // 退货.
        assertTrue(step, step.contains("\"originalinvoicecode\":\"4400231130\",\"originalinvoiceno\":\"00000822\",\"originalissuetime\":\"2026-03-03 10:00:00\",\"applyreason\":\"退货\""));
        // paper normal: a red invoice, handed back in the caller's list
        assertTrue(step, step.contains("store: save sim_vatinvoice 100000000000000009 {\"invoicetype\":\"007\",\"issuetype\":\"1\""));
        assertTrue(step, step.contains("\"ttable\":\"sim_vatinvoice\""));
        // The push totals on the bill record one pushed invoice with amount -100.00 and tax
        // -13.00.
        assertTrue(step, step.contains("\"pushstatus\":\"1\"}]}],\"pushdownamount\":-100.00,\"pushdowntax\":-13.00,\"pushdowninvoicenum\":1}"));
        // Match bill 71 is saved again with pushdownstatus "2".
        assertTrue(step, step.contains("store: save sim_match_bill 71 ") && step.contains("\"pushdownstatus\":\"2\""));
        // the bills' related documents show the red info and the red confirm
        String relate = steps.get(1);
        // Row 0 of the related documents is the red info, and its source id equals the id under
        // which it was saved in step 0.
        assertTrue(relate, relate.contains("view: setValue type[0] = redinfo") && relate.contains("view: setValue sourceId[0] = 100000000000000006"));
        assertTrue(relate, relate.contains("view: setValue type[1] = redconfirmbill") && relate.contains("view: setValue billdescription = 0/2"));
    }
}
