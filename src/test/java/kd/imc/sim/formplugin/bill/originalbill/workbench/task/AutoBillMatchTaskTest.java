/*
 * Runs the scripted automatic bill-match job and checks the text of its first step. The part after
 * "result: " is parsed as JSON, and its matchBillList holds three serialized bills in a fixed
 * order. For each bill the test reads the match status, the matched amount and the sub-entries
 * that link bill rows to blue invoice rows. It then checks the store lines that save both invoices
 * with occupystatus 1. Bills are addressed by index 0 to 2, so a script change that reorders them
 * breaks every check below.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.JobScript;

public class AutoBillMatchTaskTest {

    @Test
    public void negativeBillsFindTheirBlueInvoicesWhichAreOccupied() {
        String step = JobScript.run("match-blue-invoice.json").get(0);
        // The JSON result ends at the first newline. The store lines that follow it stay in step
        // and are checked with contains at the end.
        String result = step.substring("result: ".length(), step.indexOf('\n'));
        List<String> bills = JSON.parseObject(result).getJSONArray("matchBillList").toJavaList(String.class);
        // Passing result as the message prints the whole JSON when the count differs from 3.
        assertEquals(result, 3, bills.size());
        // two rows, matched by the group matcher (match_by_group ALL) against the rows of one invoice
        JSONObject twoRows = JSON.parseObject(bills.get(0));
        assertEquals("1", twoRows.getString("matchstatus"));
        // compareTo ignores scale, so -700 and -700.00 both pass, whereas BigDecimal.equals would
        // reject a different scale.
        assertEquals(0, twoRows.getBigDecimal("matchamount").compareTo(new java.math.BigDecimal("-700")));
        JSONArray items = twoRows.getJSONArray("sim_original_bill_item");
        // Each bill row carries its own subentryentity list. Row 0 must point to invoice row 11
        // and row 1 to row 12, so the two rows were matched to different invoice rows and not both
        // to one.
        assertEquals(11L, items.getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0).getLongValue("oriitemid"));
        assertEquals(12L, items.getJSONObject(1).getJSONArray("subentryentity").getJSONObject(0).getLongValue("oriitemid"));
        // no blue invoice holds the goods: failed
        JSONObject noCandidate = JSON.parseObject(bills.get(1));
        assertEquals("2", noCandidate.getString("matchstatus"));
        // A failed bill keeps its row, but the row's sub-entry list is empty, so nothing was
        // linked.
        assertTrue(noCandidate.getJSONArray("sim_original_bill_item").getJSONObject(0).getJSONArray("subentryentity").isEmpty());
        // one row, single matcher, part of the second invoice
        JSONObject oneRow = JSON.parseObject(bills.get(2));
        assertEquals("1", oneRow.getString("matchstatus"));
        assertEquals("25442000000000001202", oneRow.getJSONArray("sim_original_bill_item").getJSONObject(0)
                .getJSONArray("subentryentity").getJSONObject(0).getString("oriinvoiceno"));
        // The prefix fixes the order of the first five serialized fields, so adding or reordering
        // fields before occupystatus fails this check even if the values are right.
        assertTrue(step, step.contains("store: save sim_vatinvoice 1 {\"id\":1,\"invoicetype\":\"10xdp\",\"issuetype\":\"0\",\"invoicestatus\":\"0\",\"occupystatus\":\"1\""));
        assertTrue(step, step.contains("store: save sim_vatinvoice 2 {\"id\":2,\"invoicetype\":\"10xdp\",\"issuetype\":\"0\",\"invoicestatus\":\"0\",\"occupystatus\":\"1\""));
    }
}
