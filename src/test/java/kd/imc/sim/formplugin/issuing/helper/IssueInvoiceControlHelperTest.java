/*
 * Issues original bills through issue-original-bills.json and checks the invoices queued and the
 * relation rows that tie each source bill line to its invoice. The second test loads the script as
 * JSON, edits its data into a negative paper bill that points at a blue invoice, and runs the
 * edited copy instead of the file.
 */
package kd.imc.sim.formplugin.issuing.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.JobScript;

public class IssueInvoiceControlHelperTest {

    @Test
    public void originalBillsBecomeInvoicesSubmittedToTheQueue() {
        String issue = JobScript.run("issue-original-bills.json").get(0);
        assertTrue(issue, issue.contains("result: {\"failedInfo\":{}"));
        // Pieces minus one counts the messages: each of the two source bills, SO-001 and SO-002,
        // must send exactly one message on imc.sim.sim_queue.
        assertEquals(issue, 2, issue.split("mq: imc.sim.sim_queue ").length - 1);
        assertTrue(issue, issue.contains("store: save sim_merge_bill "));
        assertTrue(issue, issue.contains("\"sbillid\":11,\"sbillno\":\"SO-001\",\"sdetailid\":100000000000000001,\"tbillid\":100000000000000006"));
        assertTrue(issue, issue.contains("\"sbillid\":12,\"sbillno\":\"SO-002\",\"sdetailid\":100000000000000002,\"tbillid\":100000000000000008"));
        // Both invoices carry tax at 0.13 of the amount: 130.00 on 1000.00 and 26.00 on 200.00.
        assertTrue(issue, issue.contains("\"invoiceamount\":1000.00,\"totaltax\":130.00") && issue.contains("\"invoiceamount\":200.00,\"totaltax\":26.00"));
    }

    @Test
    public void redPaperBillKeepsTheRedRemarkBeforeItsOwn() {
        JSONObject script = JobScript.load("issue-original-bills.json");
        JSONObject bill = script.getJSONObject("data").getJSONArray("sim_original_bill").getJSONObject(1);
        JSONObject item = bill.getJSONArray("sim_original_bill_item").getJSONObject(0);
        // Every header figure of the second bill is negated, including the surplus amounts, so
        // that it reads as a negative bill throughout.
        for (String key : new String[]{"invoiceamount", "totaltax", "totalamount", "surplusamount", "surplustax"}) {
            bill.put(key, bill.getBigDecimal(key).negate());
        }
        // The item's quantity and remaining values are negated too, keeping the header and its
        // line in the same sign.
        for (String key : new String[]{"num", "amount", "tax", "taxamount", "remainvalidamount", "remainvalidtax", "remainvalidnum"}) {
            item.put(key, item.getBigDecimal(key).negate());
        }
        bill.put("blueinvoicecode", "044031900111");
        bill.put("blueinvoiceno", "00000088");
        bill.put("invoiceremark", "退货");
        bill.put("splitrule", "");
        // The first step's first argument is its list of bills; removing entry 0 means the step
        // runs without the first listed bill.
        JSONArray bills = script.getJSONArray("steps").getJSONObject(0).getJSONArray("args").getJSONArray(0);
        bills.remove(0);
        String issue = JobScript.run(script).get(0);
        // The expected remark is the blue code and number line, then a newline (written as
        // backslash-n inside the JSON text), then the bill's own remark 退货.
        assertTrue(issue, issue.contains("\"remark\":\"对应正数发票代码:044031900111号码:00000088\\n退货\""));
    }
}
