package kd.imc.sim.formplugin.redconfirm;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class RedConfirmBillPluginTest {

    @Test
    public void billFilledFromTheBlueInvoiceIsSubmittedOnBothChannels() {
        List<String> steps = JobScript.run("red-confirm-submit.json");
        assertTrue(steps.get(2), steps.get(2).contains("view: showForm sim_vatinvoice {} lookup -> sim_vatinvoice"));
        assertTrue(steps.get(3), steps.get(3).contains("setValue amount[1] = -400.00") && steps.get(3).contains("setValue totalamount = -1130.00"));
        // the tax platform's direct channel
        String lq = steps.get(6);
        assertTrue(lq, lq.matches("(?s).*\"billno\":\"RC-LQ-01\".*\"uploadstatus\":\"1\",\"uploaddate\":\"[-0-9: ]+\",\"govuuid\":\"\\w{32}\",\"number\":\"\\d{20}\",\"confirmstatus\":\"01\",\"failreason\":\"\".*"));
        assertTrue(lq, lq.contains("\"originalinvoiceitemid\":12"));
        // the tax bureau's web channel refuses the account before its login
        assertTrue(steps.get(7), steps.get(7).contains("operation: btn_submit sim_red_confirm_bill failed [] [21: 税号91440300MA5RPA002Y的电子税局账号13800000001未登录或登录已失效，请先登录电子税局。]"));
        // the tax bureau's web channel (logged in), and a bill over the blue amount refused
        String batch = steps.get(9);
        assertTrue(batch, batch.matches("(?s).*store: save sim_red_confirm_bill 21 .*\"uploadstatus\":\"1\".*\"number\":\"\\d{20}\",\"confirmstatus\":\"01\".*"));
        assertTrue(batch, batch.contains("\"uploadstatus\":\"2\"") && batch.contains("\"failreason\":\"红冲金额300.00超出蓝字发票可红冲金额200.00\""));
        assertTrue(batch, batch.contains("operation: btn_submit sim_red_confirm_bill failed [21] [22: 流水号RC-LQ-02上传失败，红冲金额300.00超出蓝字发票可红冲金额200.00]"));
        // built from the blue invoice, saved and submitted at once; a bill not matching the blue amount is refused
        assertTrue(steps.get(10), steps.get(10).matches("(?s)result: \\{.*\"billno\":\"SO-RED-02\".*\"uploadstatus\":\"1\".*\"number\":\"\\d{20}\",\"confirmstatus\":\"01\".*"));
        assertTrue(steps.get(11), steps.get(11).contains("原蓝票生成红字确认单失败，单据金额与原蓝票金额不一致，单据金额[-600.00]，原蓝票金额[500.00]。"));
    }
}
