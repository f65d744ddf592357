/*
 * Drives the all-electronic invoice workbench through five scripts. They cover init and tab
 * switching, merging positive bills and matching a negative bill to its blue invoice, positive
 * issue, the result view with reissue, and the negative flow. That flow auto-matches, cancels,
 * specifies, edits and then creates red confirm bills. Steps within a script share state, so later
 * steps see records that earlier steps saved or deleted.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class OriginalBillAllEWorkbenchPluginTest {

    @Test
    public void initSplitsPositiveAndNegativeBillsAndSwitchesTab() {
        List<String> steps = JobScript.run("alle-workbench-init.json");
        String init = steps.get(1);
        // errCode "0000" marks an event that succeeded.
        assertTrue(init, init.contains("\"eventKey\":\"init\",\"errCode\":\"0000\""));
        // The positive total is 1000.00 and the unmatched negative amount is -200.00.
        assertTrue(init, init.contains("setText \"1000.00\" on mergetotalamountlabel"));
        assertTrue(init, init.contains("setText \"-200.00\" on unmatchamountlabel"));
        assertTrue(init, init.contains("\"positiveBillList\":[{") && init.contains("\"billno\":\"SO-001\""));
        // Bills are split by sign into a positive and a negative list.
        assertTrue(init, init.contains("\"negativeBillList\":[{") && init.contains("\"billno\":\"SO-R01\""));
        String tab = steps.get(2);
        assertTrue(tab, tab.contains("activeTab tab_1 in tabap"));
        // tab_1 is activated when the negative tab is chosen.
        assertTrue(tab, tab.contains("\"tab\":\"negative\",\"eventKey\":\"common/changeTab\",\"errCode\":\"0000\""));
    }

    @Test
    public void mergesPositiveBillsAndMatchesTheNegativeBillToItsBlueInvoice() {
        List<String> steps = JobScript.run("alle-workbench-merge.json");
        String remove = steps.get(2);
        // After a removal, three bills remain with 1017.00 in all.
        assertTrue(remove, remove.contains("setText \"3\" on billcountlabel") && remove.contains("setText \"1017.00\" on totalamountlabel"));
        String query = steps.get(3);
        assertTrue(query, query.contains("\"billno\":\"SO-003\"") && query.contains("\"billno\":\"SO-001\""));
        // The positive query leaves out the negative bill and reports a total of 3.
        assertTrue(query, !query.contains("SO-R01") && query.contains("\"total\":3"));
        String merge = steps.get(4);
        // A merged bill joins its bill numbers with a comma and sums them to 1100.00.
        assertTrue(merge, merge.contains("\"billno\":\"SO-001,SO-003\"") && merge.contains("\"invoiceamount\":1100.00"));
        assertTrue(merge, merge.contains("\"matchstatus\":\"1\",\"matchtarget\":\"3\""));
        // The match relation is saved and the blue invoice is marked as occupied with "1".
        assertTrue(merge, merge.contains("store: save sim_matchbill_relation ") && merge.contains("\"occupystatus\":\"1\""));
        assertTrue(merge, merge.contains("\"comprehensivestatus\":\"33\""));
        // SO-005 cannot be offset under the only-positive rule: asked, and on Yes the stored result is sent
        assertTrue(steps.get(7), steps.get(7).contains("SO-005 -> onlypositive"));
        assertTrue(steps.get(8), steps.get(8).contains("\"eventKey\":\"bill/mergebill\",\"errCode\":\"0000\",\"positive\":")
                && steps.get(8).contains("\"billno\":\"SO-006\""));
    }

    @Test
    public void positiveIssueSavesInvoicesAndRelationsAndSubmitsToTheQueue() {
        String issue = JobScript.run("alle-workbench-issue.json").get(2);
        // Each count of two below is one record per invoice: queue message, merge bill, relations
        // and status "02".
        assertEquals(issue, 2, issue.split("mq: imc.sim.sim_queue ").length - 1);
        assertEquals(issue, 2, issue.split("store: save sim_merge_bill ").length - 1);
        assertEquals(issue, 2, issue.split("store: save sim_mergebill_relation ").length - 1);
        assertEquals(issue, 2, issue.split("store: save sim_merge_inv_relation ").length - 1);
        assertEquals(issue, 2, issue.split("store: save sim_bill_inv_relation ").length - 1);
        assertEquals(issue, 2, issue.split("\"comprehensivestatus\":\"02\"").length - 1);
        // The issue button is disabled once the invoices are submitted.
        assertTrue(issue, issue.contains("setEnable false [issue_positive]"));
        // The detail reports two invoices and isComplete false.
        assertTrue(issue, issue.contains("\"eventKey\":\"result/positive/showDetail\",\"errCode\":\"0000\",\"isComplete\":false,\"invoicecount\":\"2\""));
    }

    @Test
    public void issueResultIsShownAndFailedInvoicesAreReissued() {
        List<String> steps = JobScript.run("alle-workbench-result.json");
        String detail = steps.get(3);
        assertTrue(detail, detail.contains("\"eventKey\":\"result/positive/showDetail\",\"errCode\":\"0000\""));
        // Two invoices are shown with issuestatus "4".
        assertEquals(detail, 2, detail.split("\"issuestatus\":\"4\"").length - 1);
        String reIssue = steps.get(4);
        // The reissue sends both orders to the queue again.
        assertTrue(reIssue, reIssue.contains("mq: imc.sim.sim_queue ORD-601") && reIssue.contains("mq: imc.sim.sim_queue ORD-602"));
        // Invoice 601 is saved again, and INV-602 keeps type 08xdp and issuestatus "4".
        assertTrue(reIssue, reIssue.contains("store: save sim_vatinvoice 601 ") && reIssue.contains("\"billno\":\"INV-602\",\"orderno\":\"ORD-602\",\"invoicetype\":\"08xdp\",\"issuestatus\":\"4\""));
    }

    @Test
    public void negativeBillsAreAutoMatchedCancelledSpecifiedAndTurnedIntoRedConfirmBills() {
        List<String> steps = JobScript.run("alle-workbench-negative.json");
        // SO-R01 has no red reason: the dialog asks for one, and its answer starts the match
        assertTrue(steps.get(2), steps.get(2).contains("showForm sim_choose_matchconfig ") && steps.get(2).contains("-> chooseRedReason"));
        String match = steps.get(4);
        // Auto matching runs as a dispatched job of the named task class.
        assertTrue(match, match.contains("dispatch job \"自动匹配\" kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask"));
        // Two match bills and two relations are saved, one for each negative bill.
        assertEquals(match, 2, match.split("store: save sim_match_bill ").length - 1);
        assertEquals(match, 2, match.split("store: save sim_matchbill_relation ").length - 1);
        assertTrue(match, match.contains("\"sbillno\":\"SO-R02\"") && match.contains("\"sbillno\":\"SO-R01\""));
        assertTrue(match, match.contains("store: save sim_vatinvoice 501 ") && match.contains("store: save sim_vatinvoice 502 "));
        // Each match totals -226.00, which is -200 with 13% tax added.
        assertEquals(match, 2, match.split("\"matchtotalamount\":-226.00").length - 1);
        // (?s) lets .* cross newlines, while [^\n]* keeps the red reason on the same store line as
        // match bill ...007.
        assertTrue(match, match.matches("(?s).*store: save sim_match_bill 100000000000000007 [^\n]*\"redreason\":\"1\".*"));
        // Step 5 confirms the cancel under callback cancel_match.
        assertTrue(steps.get(5), steps.get(5).contains("-> cancel_match"));
        // cancel undoes the match: bill, relation, blue invoice occupation, original bill
        String cancel = steps.get(6);
        assertTrue(cancel, cancel.contains("operation: cancel_match sim_match_bill success [100000000000000005]"));
        assertTrue(cancel, cancel.contains("success: 取消匹配成功。"));
        // Both the match bill and its relation are deleted.
        assertTrue(cancel, cancel.contains("store: delete sim_match_bill 100000000000000005") && cancel.contains("store: delete sim_matchbill_relation "));
        // Blue invoice 502 is released with occupystatus "0".
        assertTrue(cancel, cancel.matches("(?s).*store: save sim_vatinvoice 502 [^\n]*\"occupystatus\":\"0\".*"));
        // Original bill 15 returns to confirmstate "0".
        assertTrue(cancel, cancel.matches("(?s).*store: save sim_original_bill 15 [^\n]*\"confirmstate\":\"0\".*"));
        // the cancelled bill has to be matched again before the next step
        String early = steps.get(7);
        // No red confirm bill is created while the bill is unmatched.
        assertTrue(early, early.contains("tip: 未手工指定或自动匹配，请先操作。") && !early.contains("sim_red_confirm_bill"));
        // Step 8 matches bill ...005 again, and step 9 then shows no unmatched amount.
        assertTrue(steps.get(8), steps.get(8).contains("store: save sim_match_bill 100000000000000005 "));
        assertTrue(steps.get(9), steps.get(9).contains("setText \"0.00\" on unmatchamountlabel"));
        // SO-R01's match bill edited (red reason 3) and taken back into the workbench
        assertTrue(steps.get(10), steps.get(10).contains("showForm sim_match_bill ") && steps.get(10).contains("-> process/negative/modifyMatchBill"));
        String query = steps.get(15);
        // The workbench query carries the edited reason "3" for match bill ...007.
        assertTrue(query, query.contains("\"redreason\":\"3\"") && query.contains("\"id\":\"100000000000000007\""));
        String next = steps.get(16);
        // The next step moves the display to 2 on the negative tab.
        assertTrue(next, next.contains("\"currentDisplay\":2,\"currentTab\":\"negative\""));
        // Two red confirm bills are saved with two invoice relations, one for each blue invoice
        // number.
        assertEquals(next, 2, next.split("operation: save sim_red_confirm_bill success").length - 1);
        assertEquals(next, 2, next.split("store: save sim_match_inv_relation ").length - 1);
        assertTrue(next, next.contains("\"alletaxinvoiceno\":\"26442000000000000001\"") && next.contains("\"alletaxinvoiceno\":\"26442000000000000002\""));
        // the bills' red reasons "1" (sales return) and "3" (service stop) become the red-confirm codes "02" and "03"
        assertTrue(next, next.matches("(?s).*store: save sim_red_confirm_bill [^\n]*\"redreason\":\"02\".*"));
        assertTrue(next, next.matches("(?s).*store: save sim_red_confirm_bill [^\n]*\"redreason\":\"03\".*"));
    }
}
