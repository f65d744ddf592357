/*
 * Runs three pushes from the repush-check script and checks each step's text. The first push
 * succeeds and deletes stored bill 11. The second is refused because the bill number already
 * exists. The third succeeds and leaves no store delete line.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class BillValidResultControllerTest {

    @Test
    public void repushReplacesUnconfirmedBillAndRefusesConfirmedOne() {
        List<String> steps = JobScript.run("repush-check.json");
        // The exact result text requires an empty data value and errorCode "0" alongside success
        // true.
        assertTrue(steps.get(0), steps.get(0).contains("result: {\"data\":\"\",\"errorCode\":\"0\",\"success\":true}"));
        assertTrue(steps.get(0), steps.get(0).contains("store: delete sim_original_bill 11"));
        assertTrue(steps.get(1), steps.get(1).contains("\"message\":\"单据编号[SO-002]已存在\",\"success\":false"));
        assertTrue(steps.get(2), steps.get(2).contains("\"success\":true"));
        assertFalse(steps.get(2), steps.get(2).contains("store: delete"));
    }
}
