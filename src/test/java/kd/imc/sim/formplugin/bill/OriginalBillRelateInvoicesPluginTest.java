/*
 * Opens the relate-invoices dialog of an original bill through a script and checks the setValue
 * lines it logs. There is one indexed row for each invoice, red info or red confirm bill. The
 * dialog also shows an "issued/total" count and summed amounts.
 */
package kd.imc.sim.formplugin.bill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class OriginalBillRelateInvoicesPluginTest {

    @Test
    public void redInfoWithItsIssuedInvoiceCountsAsOneIssuedInvoice() {
        String dialog = JobScript.run("original-bill-relate.json").get(1);
        // In step 1 the red info and the invoice issued from it count as one issued invoice,
        // giving 1 of 2.
        assertTrue(dialog, dialog.contains("setValue type[1] = redinfo") && dialog.contains("setValue billdescription = 1/2"));
    }

    @Test
    public void dialogListsInvoicesRedInfosAndRedConfirmBills() {
        String dialog = JobScript.run("original-bill-relate.json").get(0);
        // Row 0 shows its write-back number and a total of 169.5.
        assertTrue(dialog, dialog.contains("setValue writebackno[0] = WB-01") && dialog.contains("setValue totalamount[0] = 169.5"));
        assertTrue(dialog, dialog.contains("setValue sourceId[1] = 901"));
        assertTrue(dialog, dialog.contains("setValue type[2] = redinfo") && dialog.contains("setValue issuestatus[2] = 2"));
        assertTrue(dialog, dialog.contains("setValue type[4] = redconfirmbill") && dialog.contains("setValue sourceId[4] = 1001"));
        // Records KP-902 and WB-03 must not be listed.
        assertFalse(dialog, dialog.contains("KP-902") || dialog.contains("WB-03"));
        assertTrue(dialog, dialog.contains("setValue billdescription = 3/5"));
        // 1050.00 plus 136.50 of tax (13%) gives 1186.50.
        assertTrue(dialog, dialog.contains("setValue billdescription1 = 发票金额：1050.00   发票税额：136.50   价税合计：1186.50"));
    }
}
