/*
 * Runs the invoice-sync.json script through JobScript and checks the text printed by each step for
 * several sync routes: device, all-electronic, and two hosted query services. Each test runs the
 * whole script again and picks step outputs by list index, so adding or reordering steps in the
 * script shifts every index used here.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class InvoiceSyncDialogPluginTest {

    @Test
    public void hostedServerSyncGivesANewInvoiceTheSyncBillStatus() {
        // Step 24 is the step that calls LyServerQueryInvoice; the device call and the "C" bill
        // status must both appear in that one step's output.
        String ly = JobScript.run("invoice-sync.json").get(24);
        assertTrue(ly, ly.contains("device: LyServerQueryInvoice {") && ly.contains("\"billstatus\":\"C\""));
    }

    @Test
    public void deviceAndAllElectronicSyncSaveInvoicesWithItems() {
        List<String> steps = JobScript.run("invoice-sync.json");
        String first = steps.get(6);
        // Step 6 must report success and also save sim_vatinvoice with id 41, so a step that shows
        // the success message without storing the invoice still fails here.
        assertTrue(first, first.contains("message: 发票同步成功") && first.contains("store: save sim_vatinvoice 41 "));
        assertTrue(first, first.contains("\"issuestatus\":\"0\"") && first.contains("\"invoicecode\":\"044031900111\",\"invoiceno\":\"00000501\""));
        assertTrue(first, first.contains("\"goodsname\":\"*家具*办公桌\""));
        assertTrue(steps.get(8), steps.get(8).contains("\"invoiceno\":\"00000502\"") && steps.get(8).contains("\"result\":\"\""));
        // Step 10 asks for code 044031900111 and number 00000509, which the device does not hold;
        // the whole message is matched, so any change to its wording breaks this check.
        assertTrue(steps.get(10), steps.get(10).contains("message: 发票同步失败：设备661500000001上没有发票代码044031900111、号码00000509的发票。"));
        String rpa = steps.get(11);
        assertTrue(rpa, rpa.contains("\"rowtype\":\"2\"") && rpa.contains("\"rowtype\":\"1\"") && rpa.contains("\"invoicetype\":\"10xdp\""));
        String saved = steps.get(12);
        // This saved invoice carries a negative amount of -10.00, and the same step must also save
        // a sim_wide_invoice row and publish to imc.sim.ismc_invoice_push.
        assertTrue(saved, saved.contains("store: save sim_vatinvoice 100000000000000004 ") && saved.contains("\"amount\":-10.00"));
        assertTrue(saved, saved.contains("store: save sim_wide_invoice 100000000000000006 "));
        assertTrue(saved, saved.contains("mq: imc.sim.ismc_invoice_push "));
        String bw = steps.get(18);
        assertTrue(bw, bw.contains("message: 发票同步成功") && bw.contains("\"invoiceno\":\"00000701\",\"invoicetype\":\"007\"")
                && bw.contains("\"totalamount\":282.50") && bw.contains("\"goodsname\":\"*家具*边柜\""));
        assertTrue(bw, bw.contains("device: BwServerQueryInvoice {"));
        String component = steps.get(21);
        assertTrue(component, component.contains("message: 发票同步成功") && component.contains("\"buyername\":\"广州示例餐饮有限公司\"")
                && component.contains("\"goodsname\":\"*家具*鞋架\"") && component.contains("\"remark\":\"设备上直接开具\""));
        String ly = steps.get(24);
        assertTrue(ly, ly.contains("message: 发票同步成功") && ly.contains("\"totalamount\":67.80") && ly.contains("\"goodsname\":\"*家具*凳子\""));
        assertTrue(ly, ly.contains("device: LyServerQueryInvoice {"));
    }
}
