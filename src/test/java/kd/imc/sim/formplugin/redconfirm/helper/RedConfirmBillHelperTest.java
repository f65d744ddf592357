package kd.imc.sim.formplugin.redconfirm.helper;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class RedConfirmBillHelperTest {

    @Test
    public void downloadedBillsAreStoredAndAssignedToTheBuyersOrg() {
        List<String> steps = JobScript.run("red-confirm-download.json");
        assertTrue(steps.get(2), steps.get(2).contains("\"redConfirmBillStatus\":\"03\"") && steps.get(2).contains("\"redConfirmBillStatus\":\"02\""));
        String download = steps.get(3);
        // the local bill of the same blue invoice and amounts takes the platform's number and status
        assertTrue(download, download.matches("(?s).*store: save sim_red_confirm_bill 61 .*\"uploadstatus\":\"1\",\"failreason\":\"网络超时\".*\"confirmstatus\":\"02\".*\"number\":\"\\d{20}\".*"));
        // the bill the buyer entered is new, its row tied to the blue invoice's row
        assertTrue(download, download.contains("\"confirmstatus\":\"03\"") && download.contains("\"originalinvoiceitemid\":711"));
        assertTrue(download, download.contains("\"source\":\"2\""));
        assertTrue(download, download.contains("{\"dataid\":100000000000000002,\"entity\":\"sim_red_confirm_bill\",\"createorg\":100,\"useorg\":300"));
        assertTrue(download, download.contains("{\"dataid\":61,\"entity\":\"sim_red_confirm_bill\",\"createorg\":100,\"useorg\":300"));
    }
}
