/*
 * Runs the buyer update and three confirm-issue steps from one script. Step 0 saves the updated
 * isomerism bill with status C and the new buyer fields. Steps 1 to 3 confirm different
 * selections: two bills pass, a bill whose selection spans two organizations fails, and bill 4
 * collects two reasons in one message.
 */
package kd.imc.sim.formplugin.billcenter.op;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class BillCenterConfirmIssueOpTest {

    @Test
    public void buyerUpdateThenConfirmIssuePassesOneOrgAndRefusesTwo() {
        List<String> steps = JobScript.run("billcenter-confirm-issue.json");
        String update = steps.get(0);
        assertTrue(update, update.contains("store: save sim_isomerism_bill_data 1 "));
        assertTrue(update, update.contains("\"billstatus\":\"C\"") && update.contains("\"buyertaxno\":\"91440300MA5F00011A\""));
        // In the Java literal, \\n is a backslash followed by n. It matches the escaped newline
        // inside the saved JSON, not a real line break.
        assertTrue(update, update.contains("\"user_phone\":\"13800000000\",\"remark\":\"酒店名称：示例大酒店\\n入离时间：20260301~20260303\""));
        assertTrue(steps.get(1), steps.get(1).contains("result: success [1, 2]"));
        assertTrue(steps.get(2), steps.get(2).contains("result: failed [3] [1: 当前所选账单存在多个组织，不能进入工作台。]"));
        // Both reasons for bill 4 must appear, joined by ", " in this order.
        assertTrue(steps.get(3), steps.get(3).contains("4: 单据编号“H-004”的账单没有“商品明细信息”，不能开票。, 4: 单据编号“H-004”存在多个组织，不能进入工作台处理。"));
    }
}
