/*
 * Issues bills selected in the original bill list through a script. Step 2 opens device selection
 * with four pks, and step 3 sets the device and shows a summary. Step 5 issues on that device: two
 * bills fail with their messages, and two are merged and sent to the queue with their relations
 * saved.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class OriginalBillListPluginTest {

    @Test
    public void selectedBillsAreIssuedOnTheChosenDeviceAndTheInvalidOneFails() {
        List<String> steps = JobScript.run("original-bill-list-issue.json");
        assertTrue(steps.get(2), steps.get(2).contains("showForm sim_select_device {pks=[11,12,13,14]} -> sim_select_device"));
        String device = steps.get(3);
        assertTrue(device, device.contains("setValue jqbh = 661500000001"));
        // The summary counts 4 bills and 4 details, with 2217.00 in all and 317.00 of tax.
        assertTrue(device, device.contains("setText \"总计提交单据4条，明细4条，价税合计2217.00元，税额317.00。\" on content"));
        String issue = steps.get(5);
        assertTrue(issue, issue.contains("deviceNo=661500000001") && issue.contains("isMergeBill=true"));
        assertTrue(issue, issue.contains("title=本次共提交4张单据，提交成功2张，失败2张。"));
        assertTrue(issue, issue.contains("{message=请填写单据编号SO-003的“购方名称”。, billno=SO-003, status=失败}"));
        // a detail error (tax off by 70.00) stops the bill; SO-002's unset policylogo reads 0
        assertTrue(issue, issue.contains("SO-004:单据编号SO-004第1行商品“书柜”税额计算存在误差：按税率0.13应算税额65.00，当前税额135.00，相差70.00元"));
        assertTrue(issue, issue.contains("-> quick_issue"));
        // Two queue messages go out, matching the two relation records saved below.
        assertEquals(issue, 2, issue.split("mq: imc.sim.sim_queue ").length - 1);
        assertTrue(issue, issue.contains("\"invoiceamount\":1200.00,\"totaltax\":156.00"));
        // 1000.00 plus 200.00 gives 1200.00, and 130.00 plus 26.00 gives 156.00.
        assertTrue(issue, issue.contains("\"invoiceamount\":1000.00,\"totaltax\":130.00") && issue.contains("\"invoiceamount\":200.00,\"totaltax\":26.00"));
        assertEquals(issue, 2, issue.split("store: save sim_bill_inv_relation ").length - 1);
    }
}
