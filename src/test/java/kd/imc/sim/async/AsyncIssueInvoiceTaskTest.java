/*
 * Runs the asynchronous issue scripts for the tg, rpa and lqpt channels and the red confirmation
 * query, then checks the captured output of the step that runs the task. Each assertion looks for
 * a stored record, a delete, a queue message or a status fragment in that step's text, and passes
 * the whole text as the failure message.
 */
package kd.imc.sim.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class AsyncIssueInvoiceTaskTest {

    @Test
    public void tgResultsFillIssuedFailAndCountPending() {
        // Index 4 is the fifth step's output, the one produced by the task run.
        String task = JobScript.run("async-issue-tg.json").get(4);
        assertTrue(task, task.contains("\"orderno\":\"TG-ORDER-1\"") && task.contains("\"issuestatus\":\"0\""));
        assertTrue(task, task.contains("\"invoicecode\":\"044031900111\",\"invoiceno\":\"00000101\""));
        // Tasks that end issued or failed are deleted, while task 2003, still pending, is saved
        // back with its query count raised to 3.
        assertTrue(task, task.contains("store: delete sim_async_issue_invoice 2001"));
        assertTrue(task, task.contains("\"einvoicestock\":49"));
        assertTrue(task, task.contains("mq: imc.sim.invoice_push {\"channel\":\"email\",\"to\":\"finance@buyer.example\""));
        assertTrue(task, task.contains("\"issuestatus\":\"3\",\"invoicetype\":\"026\",\"issuesource\":\"4\",\"jqbh\":\"661500000009\""));
        assertTrue(task, task.contains("\"errormsg\":\"开票失败：设备661500000009不存在\""));
        assertTrue(task, task.contains("store: delete sim_async_issue_invoice 2002"));
        assertTrue(task, task.contains("store: save sim_async_issue_invoice 2003 ") && task.contains("\"querycount\":3"));
    }

    @Test
    public void rpaAndCombinedResultsWriteNumbersKeepPollingOrFail() {
        List<String> steps = JobScript.run("async-issue-rpa.json");
        String task = steps.get(6);
        assertTrue(task, task.contains("\"govorderno\":\"RPA-SN-1\"") && task.contains("\"drawer\":\"李开票\""));
        assertTrue(task, task.contains("\"drawer\":\"王开票\""));
        // Splitting on the save marker gives one more part than occurrences, so this expects
        // exactly six file saves.
        assertEquals(task, 6, task.split("store: save sim_vatinvoice_file ").length - 1);
        assertTrue(task, task.contains("store: delete sim_async_issue_invoice 2101"));
        assertTrue(task, task.contains("store: delete sim_async_issue_invoice 2103"));
        // A result still in progress leaves the task waiting for the next poll.
        assertTrue(task, task.contains("\"result\":\"发票开具中，请稍后查询\""));
        assertTrue(task, task.contains("\"govorderno\":\"RPA-SN-2\",\"issuechannel\":\"rpa\",\"invoicetype\":\"026\",\"salertaxno\":\"91440300MA5F00002Y\",\"querycount\":5"));
        assertTrue(task, task.contains("\"issuestatus\":\"3\"") && task.contains("\"errorcode\":\"rpa1003\""));
        assertTrue(task, task.contains("store: delete sim_async_issue_invoice 2104"));
        // Step 7's result is checked on its own, separately from the task step.
        assertTrue(steps.get(7), steps.get(7).contains("result: \"99,887.00\""));
    }

    @Test
    public void lqptUploadResultsSucceedWaitTimeOutAndRejectDuplicates() {
        // Step 3 runs the lqpt task: one upload succeeds, one is still processing, one times out
        // and one is rejected as a duplicate number.
        String task = JobScript.run("async-issue-lqpt.json").get(3);
        assertTrue(task, task.contains("\"orderno\":\"LQ-ORDER-1\",\"billno\":\"SO-301\",\"issuestatus\":\"0\""));
        assertTrue(task, task.contains("store: delete sim_async_issue_invoice 2201"));
        assertTrue(task, task.contains("\"result\":\"乐企查询发票结果返回[发票上传处理中]\""));
        assertTrue(task, task.contains("store: save sim_async_issue_invoice 2202 ") && task.contains("\"querycount\":4"));
        assertTrue(task, task.contains("\"orderno\":\"LQ-ORDER-3\",\"billno\":\"SO-303\",\"issuestatus\":\"3\""));
        assertTrue(task, task.contains("store: delete sim_async_issue_invoice 2203"));
        assertTrue(task, task.contains("\"orderno\":\"LQ-ORDER-4\",\"billno\":\"SO-304\",\"issuestatus\":\"3\""));
        assertTrue(task, task.contains("\"errorcode\":\"03\",\"errormsg\":\"发票号码[26442000000000000900]在数据库中已存在\""));
        // The rejected duplicate order is also sent to the sim_queue.
        assertTrue(task, task.contains("mq: imc.sim.sim_queue LQ-ORDER-4"));
    }

    @Test
    public void redConfirmQueryRowsSubmitTheirBills() {
        List<String> steps = JobScript.run("async-redconfirm-query.json");
        // Pulls the 20-digit number from step 0's output; if no number is there, replaceAll leaves
        // the text unchanged and the match below fails.
        String number = steps.get(0).replaceAll("(?s).*\"hzfpxxqrdbh\":\"(\\d{20})\".*", "$1");
        String task = steps.get(1);
        // the bill applied on the platform under its order number gets its number and status
        assertTrue(task, task.matches("(?s).*store: save sim_red_confirm_bill 3001 [^\\n]*\"uploadstatus\":\"1\"[^\\n]*\"number\":\"" + number + "\",\"confirmstatus\":\"01\",\"failreason\":\"\".*"));
        // the other is not found: its failure is kept and reported
        assertTrue(task, task.contains("operation: btn_submit sim_red_confirm_bill failed [3001] [3002: 流水号RC-ORDER-2查询红字确认单录入结果失败，未查询到红字确认单录入结果]"));
        assertTrue(task, task.matches("(?s).*store: save sim_red_confirm_bill 3002 [^\\n]*\"uploadstatus\":\"2\"[^\\n]*\"failreason\":\"未查询到红字确认单录入结果\".*"));
        // Both query tasks are deleted whether their bill succeeded or failed.
        assertTrue(task, task.contains("store: delete sim_async_issue_invoice 2301") && task.contains("store: delete sim_async_issue_invoice 2302"));
    }
}
