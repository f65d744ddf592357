package kd.imc.sim.formplugin.redconfirm.helper;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class RedConfirmBillHelperTest {

    @Test
    public void downloadedBillsAreStoredAndAssignedToTheBuyersOrg() {
        List<String> steps = JobScript.run("red-confirm-download.json");
        assertTrue(steps.get(5), steps.get(5).contains("\"redConfirmBillStatus\":\"04\"") && steps.get(5).contains("\"redConfirmBillStatus\":\"02\""));
        String download = steps.get(6);
        // the local bill of the same blue invoice and amounts takes the platform's number and status
        assertTrue(download, download.matches("(?s).*store: save sim_red_confirm_bill 61 .*\"uploadstatus\":\"1\",\"failreason\":\"网络超时\".*\"confirmstatus\":\"02\".*\"number\":\"\\d{20}\".*"));
        // the bill the buyer entered (and the seller confirmed) is new, its row tied to the blue invoice's row
        assertTrue(download, download.contains("\"confirmstatus\":\"04\"") && download.contains("\"originalinvoiceitemid\":711"));
        assertTrue(download, download.contains("\"source\":\"2\""));
        // the blue invoices' remaining amounts follow the bills standing against them: the confirmed one lowers its line, the refused one does not
        assertTrue(download, download.contains("\"remainredamount\":400.00,\"canredtaxamount\":52.00,\"items\":[{\"seq\":1,\"id\":711,"
                + "\"goodsname\":\"*纸制品*打印纸\",\"amount\":600.00,\"tax\":78.00,\"num\":10,\"itemremainredamount\":0.00,\"itemremainredtax\":0.00,\"itemremainrednum\":0}"));
        assertTrue(download, download.contains("\"remainredamount\":300.00,\"canredtaxamount\":39.00,\"items\":[{\"seq\":1,\"id\":731,"
                + "\"goodsname\":\"*纸制品*便签\",\"amount\":300.00,\"tax\":39.00,\"num\":30,\"itemremainredamount\":300.00"));
        assertTrue(download, download.contains("{\"dataid\":100000000000000002,\"entity\":\"sim_red_confirm_bill\",\"createorg\":100,\"useorg\":300"));
        assertTrue(download, download.contains("{\"dataid\":61,\"entity\":\"sim_red_confirm_bill\",\"createorg\":100,\"useorg\":300"));
    }
}
