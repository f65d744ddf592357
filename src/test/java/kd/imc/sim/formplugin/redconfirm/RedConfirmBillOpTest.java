package kd.imc.sim.formplugin.redconfirm;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class RedConfirmBillOpTest {

    @Test
    public void sellerConfirmsBuyerRefusesAndThePendingRedInvoiceIsCreated() {
        List<String> steps = JobScript.run("red-confirm-confirm.json");
        // entered by the buyer: waits for the seller; entered by the seller on a special invoice: waits for the buyer
        assertTrue(steps.get(1), steps.get(1).contains("\"confirmstatus\":\"03\"") && steps.get(1).contains("\"confirmstatus\":\"02\""));
        assertTrue(steps.get(2), steps.get(2).matches("(?s).*store: save sim_red_confirm_bill 31 .*\"confirmstatus\":\"04\",\"failreason\":\"\",\"confirmdate\":\"[-0-9: ]+\".*"));
        assertTrue(steps.get(3), steps.get(3).contains("store: save sim_red_confirm_bill 32 ") && steps.get(3).contains("\"confirmstatus\":\"05\""));
        // a bill that needs no confirmation (status 01) is refused by the platform: the operation fails on it, the reason is kept
        String refused = "failed \\[%s\\] \\[33: 红字确认单\\[\\d{20}\\]当前状态\\[01\\]不允许纳税人\\[91440300MA5LQ0001X\\]执行该操作\\]";
        assertTrue(steps.get(2), steps.get(2).matches("(?s).*operation: confirm sim_red_confirm_bill " + String.format(refused, 31) + ".*"));
        assertTrue(steps.get(3), steps.get(3).matches("(?s).*operation: refuse sim_red_confirm_bill " + String.format(refused, 32) + ".*"));
        assertTrue(steps.get(3), steps.get(3).matches("(?s).*store: save sim_red_confirm_bill 33 .*\"confirmstatus\":\"01\",\"failreason\":\"红字确认单.*"));
        String issue = steps.get(4);
        assertTrue(issue, issue.contains("store: save sim_vatinvoice "));
        assertTrue(issue, issue.contains("\"invoiceamount\":-1000.00,\"totaltax\":-130.00,\"totalamount\":-1130.00"));
        assertTrue(issue, issue.contains("\"payee\":\"王收款\",\"reviewer\":\"李复核\""));
        assertTrue(issue, issue.contains("\"issuestatus\":\"2\"") && issue.contains("\"issuetype\":\"1\",\"orgid\":100"));
        assertTrue(issue, issue.matches("(?s).*\"number\":\"(\\d{20})\".*\"infocode\":\"\\1\".*"));
    }
}
