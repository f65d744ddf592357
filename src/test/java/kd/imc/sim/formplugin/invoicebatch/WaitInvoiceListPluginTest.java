/*
 * All three tests run the wait-invoice-delete script and read different steps by index. Step 6 is
 * the delete of the pending selection. Step 8 refuses a number that was already assigned in
 * advance. Step 10 lists an issued invoice and keeps it. Step 14 handles failed red invoices. The
 * third test changes step 5's selection before running, so its step 6 deletes a different pair of
 * rows.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.JobScript;

public class WaitInvoiceListPluginTest {

    @Test
    public void failedRedInvoicesOfWhichOnlyOneWasIssuedListThatOne() {
        String deleted = JobScript.run("wait-invoice-delete.json").get(14);
        assertTrue(deleted, deleted.contains("蓝票发票号码“26442000000000000006”发票“已红冲”，红票号码“26442000000000000016”。 -> issuedInvoiceListDelete"));
        // The other blue invoice must not appear anywhere in the step, so only the red invoice
        // that was issued is listed.
        assertFalse(deleted, deleted.contains("26442000000000000005"));
    }

    @Test
    public void pendingInvoicesAreDeletedAndIssuedOnesKept() {
        List<String> steps = JobScript.run("wait-invoice-delete.json");
        String deleted = steps.get(6);
        assertTrue(deleted, deleted.contains("success: 删除成功") && deleted.contains("store: delete sim_vatinvoice 11")
                && deleted.contains("store: delete sim_vatinvoice 12"));
        String compared = steps.get(8);
        assertTrue(compared, compared.contains("tip: 发票号码26442000000000000013已乐企预赋码，无法删除，请确认是否开票"));
        // The tip is the whole outcome: no row is deleted.
        assertFalse(compared, compared.contains("store: delete"));
        String issued = steps.get(10);
        assertTrue(issued, issued.contains("发票号码26442000000000000014； -> issuedInvoiceListDelete"));
        assertTrue(issued, issued.contains("mq: imc.sim.sim_queue ORD-014"));
        // The issued invoice is sent to the queue and saved again instead of deleted.
        assertTrue(issued, issued.contains("store: save sim_vatinvoice 14 ") && !issued.contains("store: delete"));
    }

    @Test
    public void aFailedRowNotIssuedIsDeletedWithThePendingRowBesideIt() {
        JSONObject script = JobScript.load("wait-invoice-delete.json");
        // Step 5 holds the row selection. Replacing it with 11 and 15 puts a failed row that was
        // never issued beside pending row 11, and both are expected to be deleted.
        script.getJSONArray("steps").getJSONObject(5).put("select", new JSONArray(Arrays.asList(11, 15)));
        String deleted = JobScript.run(script).get(6);
        assertTrue(deleted, deleted.contains("store: delete sim_vatinvoice 15") && deleted.contains("store: delete sim_vatinvoice 11"));
    }
}
