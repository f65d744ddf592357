/*
 * Drives the original bill workbench through scripts. They cover the init payload with devices,
 * limits and rules, and merging bills with a split over the limit. They also cover saving a
 * preview and issuing it through the queue, and merging same goods with a negative row offset. The
 * remaining scripts walk the split-rule editing steps and specify a discount row. One test inserts
 * lock calls into a loaded script to show that an issue is refused while another user holds a bill
 * and succeeds after the lock is released.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.JobScript;

public class OriginalBillWorkbenchPluginTest {

    @Test
    public void issueRefusedWhileAnotherUserHoldsABillCanBeRetried() {
        JSONObject script = JobScript.load("workbench-split-rule.json");
        JSONArray steps = script.getJSONArray("steps");
        // Index 9 becomes a lock on SO-001 taken under id 100 for user "other".
        steps.add(9, JSON.parseObject("{\"call\": \"kd.imc.sim.common.utils.BillOperationLockUtil.getBillsLock\", \"args\": [[\"SO-001\"], false, 100, \"other\"]}"));
        // The old step 9, now at index 10, is copied through a JSON round trip so that the copy is
        // a separate object; the copy runs at 10 and the old step moves to 11.
        steps.add(10, JSON.parseObject(steps.getJSONObject(10).toJSONString()));
        // The unlock goes to 11, which pushes the old issue step to 12.
        steps.add(11, JSON.parseObject("{\"call\": \"kd.imc.sim.common.utils.BillOperationLockUtil.unOperationLook\", \"args\": [\"100\", [\"SO-001\"], \"other\"]}"));
        List<String> out = JobScript.run(script);
        // The copy runs while the lock is held and is refused.
        assertTrue(out.get(10), out.get(10).contains("单据编号SO-001正在处理中"));
        // The same issue succeeds at index 12, after the unlock.
        assertTrue(out.get(12), out.get(12).contains("\"eventKey\":\"preview/confirm_issues\",\"errCode\":\"0000\""));
    }

    @Test
    public void initSendsBillsDevicesLimitsAndRules() {
        String init = JobScript.run("workbench-init.json").get(1);
        assertTrue(init, init.contains("\"eventKey\":\"init\",\"errCode\":\"0000\""));
        // Devices map a label with the device kind to the device number.
        assertTrue(init, init.contains("\"jqbhs\":{\"661500000001(税控盘)\":\"661500000001\"}"));
        // All four limit amounts are 1000.0.
        assertTrue(init, init.contains("\"limitAmounts\":{\"ecLimitAmt\":1000.0,\"esLimitAmt\":1000.0,\"pcLimitAmt\":1000.0,\"psLimitAmt\":1000.0}"));
        assertTrue(init, init.contains("{\"ruleCode\":\"imc_split_by_amount\",\"ruleName\":\"按金额拆分\"}"));
        assertTrue(init, init.contains("\"billno\":\"SO-001\"") && init.contains("\"billno\":\"SO-002\""));
    }

    @Test
    public void mergedBillOverTheLimitIsSplitIntoTwoInvoices() {
        List<String> steps = JobScript.run("workbench-merge.json");
        assertTrue(steps.get(2), steps.get(2).contains("\"eventKey\":\"bill/changeJqbh\",\"errCode\":\"0000\""));
        String merge = steps.get(3);
        assertTrue(merge, merge.contains("\"eventKey\":\"bill/mergebill\",\"errCode\":\"0000\""));
        assertTrue(merge, merge.contains("\"billno\":\"SO-001,SO-002\""));
        // The merged 1200.00 exceeds the 1000.0 limit, so it is split into invoices of 200.00 and
        // 1000.00 with 13% tax.
        assertTrue(merge, merge.contains("\"invoiceamount\":1200.00"));
        assertTrue(merge, merge.contains("\"invoiceamount\":200.00,\"totaltax\":26.00,\"totalamount\":226.00"));
        assertTrue(merge, merge.contains("\"invoiceamount\":1000.00,\"totaltax\":130.00,\"totalamount\":1130.00"));
    }

    @Test
    public void savedPreviewIsIssuedThroughTheQueue() {
        List<String> steps = JobScript.run("workbench-issue.json");
        // Saving has to be confirmed, under callback data_save.
        assertTrue(steps.get(4), steps.get(4).contains("confirm: 保存数据后不可修改，确认保存？ -> data_save"));
        String save = steps.get(5);
        assertEquals(save, 2, save.split("store: save sim_vatinvoice ").length - 1);
        assertEquals(save, 2, save.split("store: save sim_bill_inv_relation ").length - 1);
        // Saving writes two invoices and two relations but no split-use record.
        assertFalse(save, save.contains("sim_split_use"));
        String issue = steps.get(6);
        assertEquals(issue, 2, issue.split("mq: imc.sim.sim_queue ").length - 1);
        assertTrue(issue, issue.contains("\"eventKey\":\"preview/confirm_issues\",\"errCode\":\"0000\""));
        assertTrue(issue, issue.contains("\"issuestatus\":\"4\""));
        // Issuing records one use of the split rule R01.
        assertTrue(issue, issue.contains("\"rulecode\":\"R01\",\"rulename\":\"按限额拆分\",\"usecount\":1"));
    }

    @Test
    public void sameGoodsMergeNegativeRowOffsetsAndLimitSplits() {
        List<String> steps = JobScript.run("workbench-merge-detail.json");
        String merge = steps.get(2);
        assertTrue(merge, merge.contains("\"eventKey\":\"bill/mergebill\",\"errCode\":\"0000\""));
        // Rows of the same goods merge into one row of num 3.
        assertTrue(merge, merge.contains("\"goodsname\":\"办公桌\",\"goodscode\":\"1060201070000000000\",\"taxrate\":0.13,\"num\":3"));
        // 1700.00 exceeds the limit and is split into 1000.00 and 700.00, and 700 at 0.13 gives
        // 91.00.
        assertTrue(merge, merge.contains("\"invoiceamount\":1700.00"));
        assertTrue(merge, merge.contains("\"invoiceamount\":1000.00,\"totaltax\":130.00"));
        assertTrue(merge, merge.contains("\"invoiceamount\":700.00,\"totaltax\":91.00"));
        // SO-004 cannot be offset: asked, and on Yes the stored merge result is sent
        assertTrue(steps.get(3), steps.get(3).contains("无法冲抵、本次不支持开票的单据编号:") && steps.get(3).contains("SO-004 -> onlypositive"));
        // The answer in step 4 sends the stored merge of the three offsettable bills.
        assertTrue(steps.get(4), steps.get(4).contains("\"billno\":\"SO-001,SO-002,SO-003\"")
                && steps.get(4).contains("\"eventKey\":\"bill/mergebill\",\"errCode\":\"0000\""));
    }

    @Test
    public void splitRuleWorkbenchChecksStepsAndIssuesTheEditedInvoice() {
        List<String> steps = JobScript.run("workbench-split-rule.json");
        // Init sets display 1 and ends by moving to partiallyopen.
        assertTrue(steps.get(1), steps.get(1).contains("\"currentDisplay\":1"));
        assertTrue(steps.get(1), steps.get(1).endsWith("to partiallyopen\n"));
        assertTrue(steps.get(2), steps.get(2).contains("{\"eventKey\":\"process/checkEdit\",\"errCode\":\"0000\"}"));
        // A tip is shown when there is no negative row to specify.
        assertTrue(steps.get(3), steps.get(3).contains("tip: 没有可指定的“负数明细行”。"));
        // 500.00 at 13% gives 65.00 tax and 565.00 in all.
        assertTrue(steps.get(4), steps.get(4).contains("showForm sim_process_discount {allTax=65.00, allTaxAmount=565.00, allAmount=500.00"));
        assertTrue(steps.get(5), steps.get(5).contains("\"rowtype\":\"1\"") && steps.get(5).contains("\"eventKey\":\"process/specifiedDiscount\",\"errCode\":\"0000\""));
        // A total that differs from the original value is rejected.
        assertTrue(steps.get(6), steps.get(6).contains("error: 价税合计与原值不一致，请修改后提交。"));
        // Submitting the edit is confirmed under callback process/nextStep.
        assertTrue(steps.get(7), steps.get(7).contains("confirm: 提交后，本次修改的数据将覆盖工作台的发票数据，是否提交？ -> process/nextStep"));
        assertTrue(steps.get(8), steps.get(8).contains("\"eventKey\":\"process/nextstepcheck\",\"errCode\":\"0000\""));
        String issue = steps.get(9);
        assertTrue(issue, issue.contains("\"eventKey\":\"preview/confirm_issues\",\"errCode\":\"0000\""));
        assertEquals(issue, 2, issue.split("mq: imc.sim.sim_queue ").length - 1);
        assertTrue(issue, issue.contains("store: save sim_merge_bill "));
        // edited mode: each bill is related to both invoices
        assertEquals(issue, 4, issue.split("store: save sim_bill_inv_relation ").length - 1);
        // SO-001 is related to both target invoice ids.
        assertTrue(issue, issue.contains("{\"sbillid\":11,\"sbillno\":\"SO-001\",\"tbillid\":100000000000000003"));
        assertTrue(issue, issue.contains("{\"sbillid\":11,\"sbillno\":\"SO-001\",\"tbillid\":100000000000000005"));
        // Every invoice carries terminal T01, none an empty one.
        assertTrue(issue, issue.contains("\"terminalno\":\"T01\"") && !issue.contains("\"terminalno\":\"\""));
    }

    @Test
    public void unmergeableNegativeRowIsSpecifiedAsDiscountOnYes() {
        List<String> steps = JobScript.run("workbench-discount-row.json");
        // Step 4 asks and returns under callback sim_process_discounttip.
        assertTrue(steps.get(4), steps.get(4).contains("-> sim_process_discounttip"));
        // On Yes the discount form opens with the totals and the negative goods row.
        assertTrue(steps.get(5), steps.get(5).contains("showForm sim_process_discount {allTax=65.00")
                && steps.get(5).contains("\"goodsname\":\"文件柜\""));
        // The specified discount sends allTaxAmount as a string.
        assertTrue(steps.get(7), steps.get(7).contains("\"allTaxAmount\":\"565.00\",\"eventKey\":\"process/specifiedDiscount\",\"errCode\":\"0000\""));
    }
}
