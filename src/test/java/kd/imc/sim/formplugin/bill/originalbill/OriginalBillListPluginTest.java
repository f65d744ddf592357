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
        assertTrue(steps.get(2), steps.get(2).contains("showForm sim_select_device {pks=[11,12,13]} -> sim_select_device"));
        String device = steps.get(3);
        assertTrue(device, device.contains("setValue jqbh = 661500000001"));
        assertTrue(device, device.contains("setText \"总计提交单据3条，明细3条，价税合计1582.00元，税额182.00。\" on content"));
        String issue = steps.get(5);
        assertTrue(issue, issue.contains("deviceNo=661500000001") && issue.contains("isMergeBill=true"));
        assertTrue(issue, issue.contains("title=本次共提交3张单据，提交成功2张，失败1张。"));
        assertTrue(issue, issue.contains("{message=请填写单据编号SO-003的“购方名称”。, status=失败}"));
        assertTrue(issue, issue.contains("-> quick_issue"));
        assertEquals(issue, 2, issue.split("mq: imc.sim.sim_queue ").length - 1);
        assertTrue(issue, issue.contains("\"invoiceamount\":1200.00,\"totaltax\":156.00"));
        assertTrue(issue, issue.contains("\"invoiceamount\":1000.00,\"totaltax\":130.00") && issue.contains("\"invoiceamount\":200.00,\"totaltax\":26.00"));
        assertEquals(issue, 2, issue.split("store: save sim_bill_inv_relation ").length - 1);
    }
}
