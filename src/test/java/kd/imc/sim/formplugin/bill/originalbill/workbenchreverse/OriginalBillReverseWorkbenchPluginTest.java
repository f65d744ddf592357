/*
 * Drives the reverse (red flush) workbench through a stored script and inspects the text each step
 * produced. One test edits the loaded script before running it: it copies the third step, sets its
 * amount to 0 and inserts the copy at index 2, so the zero-amount next step is the one reported at
 * index 2. The other test runs the script unchanged. It follows init, next step, the submit
 * result, the reissue and the print tip by step index.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.JobScript;

public class OriginalBillReverseWorkbenchPluginTest {

    @Test
    public void partRedFlushWithAZeroAmountTellsTheUserWhy() {
        JSONObject script = JobScript.load("reverse-workbench.json");
        JSONArray steps = script.getJSONArray("steps");
        // Serializing and parsing again gives an independent copy, so editing zero leaves the
        // original step, which now sits at index 3, untouched.
        JSONObject zero = JSONObject.parseObject(steps.getJSONObject(2).toJSONString());
        // The replace matches only the exact text with one space after the colon. If the script
        // formats eventArgs differently, nothing changes and the check below sees no error.
        zero.put("eventArgs", zero.getString("eventArgs").replace("\"amount\": -500.0", "\"amount\": 0"));
        steps.add(2, zero);
        String next = JobScript.run(script).get(2);
        assertTrue(next, next.contains("error: “金额”不能为0。") && next.contains("\"eventKey\":\"reverseBill/nextStep\",\"errCode\""));
    }

    @Test
    public void redFlushesPartOfTheInvoicesAndBuildsTheReopenBills() {
        List<String> steps = JobScript.run("reverse-workbench.json");
        String init = steps.get(1);
        assertTrue(init, init.contains("\"eventKey\":\"reverseBill/init\",\"errCode\":\"0000\",\"currentDisplay\":\"flush\""));
        assertTrue(init, init.contains("\"visibleReopen\":true"));
        // Keys 11 and 12 each map to a list with one invoice id, so each bill is tied to the
        // invoice flushed for it.
        assertTrue(init, init.contains("\"billReverseRelation\":{\"11\":[\"100000000000000001\"],\"12\":[\"100000000000000003\"]}"));
        assertTrue(init, init.contains("\"totalamount\":-1130.0") && init.contains("\"blueinvoiceno\":\"26442000000000000501\""));
        assertTrue(init, init.contains("\"billsourcetype\":\"B\"") && init.contains("\"blueinvoiceitemid\":5021"));
        String next = steps.get(2);
        assertTrue(next, next.contains("\"eventKey\":\"reverseBill/nextStep\",\"errCode\":\"0000\""));
        // The reopen relation uses the same keys as the flush relation but different invoice ids.
        // Step 2 also switches billsourcetype from B in init to D.
        assertTrue(next, next.contains("\"reopenBillInvoiceRelation\":{\"11\":[\"100000000000000005\"],\"12\":[\"100000000000000007\"]}"));
        assertTrue(next, next.contains("\"totalamount\":565.0") && next.contains("\"totalamount\":339.0"));
        assertTrue(next, next.contains("\"billsourcetype\":\"D\""));
        // Step 3 is not checked. Step 4 is the submit result, where one bill succeeds and one
        // fails.
        String result = steps.get(4);
        assertTrue(result, result.contains("\"successcount\":1,\"failcount\":1") && result.contains("\"sbillno\":\"SO-002-R\""));
        assertTrue(result, result.contains("\"isComplete\":true} to reverseworkbench"));
        String reIssue = steps.get(5);
        // The reissue sends the order to the queue and the record shows issuestatus 4.
        assertTrue(reIssue, reIssue.contains("mq: imc.sim.sim_queue ORD-602") && reIssue.contains("\"issuestatus\":\"4\""));
        assertTrue(steps.get(6), steps.get(6).contains("showForm sim_inv_print_tip") && steps.get(6).contains("jqbh=661500000001"));
    }
}
