/*
 * Runs a scripted session of the hotel billing workbench and checks the rendered text of three of
 * its steps. The steps are a title search, a rejected next step with no buyer name, and an
 * accepted next step that fills the buyer and previews merged and split invoices. Each assertion
 * looks for a substring of one step's output, so the key order inside the rendered JSON is part of
 * what is checked.
 */
package kd.imc.sim.billcenter.workhotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class BillCenterHotelWorkbenchPluginTest {

    @Test
    public void searchTitleThenNextStepPushesMergesAndSplits() {
        // Index i of the returned list holds the output of the i-th scripted step; the checks here
        // start at index 1.
        List<String> steps = JobScript.run("billcenter-hotel-workbench.json");
        String search = steps.get(1);
        assertTrue(search, search.contains("\"name\":\"甲公司深圳分公司\",\"taxNo\":\"91440300MA5F00033C\""));
        assertTrue(search, search.contains("\"name\":\"甲公司\",\"taxNo\":\"91440300MA5F00011A\"}],\"eventKey\":\"process/searchTitle\""));
        assertEquals(steps.get(2), "view: tip: 购方名称不能为空\n", steps.get(2));
        String next = steps.get(3);
        // The chosen buyer must replace the earlier one rather than sit beside it.
        assertTrue(next, next.contains("\"buyername\":\"丙公司\"") && !next.contains("\"buyername\":\"甲公司\""));
        assertTrue(next, next.contains("\"buyeraddr\":\"深圳市罗湖区人民南路1号 0755-25550004\"") && next.contains("\"buyeremail\":\"tax@example.com\""));
        assertTrue(next, next.contains("\"eventKey\":\"setCurrentDisplay\",\"errCode\":\"0000\""));
        assertTrue(next, next.endsWith("view: activeTab preview in tabap\n"));
        // Splitting on the marker and subtracting one counts its occurrences, so the batch record
        // must appear exactly once.
        assertEquals(next, 1, next.split("\"batchbelong\":\"H-001\"").length - 1);
        // 400.00 plus 24.00 of tax (6% of 400.00) gives the 424.00 total.
        assertTrue(next, next.contains("\"totalamount\":424.00,\"invoiceamount\":400.00,\"totaltax\":24.00"));
        // 318.0 is the 300.0 amount with 6% tax added.
        assertTrue(next, next.contains("\"amount\":300.0,\"remainvalidamount\":318.0,\"remainvalidnum\":3,\"num\":3"));
        // 94.34 plus 5.66 gives 100.00, and 5.66 is 6% of 94.34, rounded.
        assertTrue(next, next.contains("\"totalamount\":100.00,\"invoiceamount\":94.34,\"totaltax\":5.66"));
    }
}
