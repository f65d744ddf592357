package kd.imc.sim.formplugin.issuing.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class IssueInvoiceControlHelperTest {

    @Test
    public void originalBillsBecomeInvoicesSubmittedToTheQueue() {
        String issue = JobScript.run("issue-original-bills.json").get(0);
        assertTrue(issue, issue.contains("result: {\"failedInfo\":{}"));
        assertEquals(issue, 2, issue.split("mq: imc.sim.sim_queue ").length - 1);
        assertTrue(issue, issue.contains("store: save sim_merge_bill "));
        assertTrue(issue, issue.contains("\"sbillid\":11,\"sbillno\":\"SO-001\",\"sdetailid\":100000000000000001,\"tbillid\":100000000000000006"));
        assertTrue(issue, issue.contains("\"sbillid\":12,\"sbillno\":\"SO-002\",\"sdetailid\":100000000000000002,\"tbillid\":100000000000000008"));
        assertTrue(issue, issue.contains("\"invoiceamount\":1000.00,\"totaltax\":130.00") && issue.contains("\"invoiceamount\":200.00,\"totaltax\":26.00"));
    }
}
