/*
 * Runs red-confirm-qr-renew.json: step 0 renews a scanned red order into a red confirm and queues
 * it for issue, steps 1 and 2 record a failure when the seller has no e-tax account, and steps 5
 * and 6 print whether a failed red confirm may be deleted.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class QrRenewHelperTest {

    @Test
    public void renewalRedConfirmsAndWhetherFailedOnesMayBeDeleted() {
        List<String> steps = JobScript.run("red-confirm-qr-renew.json");
        String ok = steps.get(0);
        // Step 0 must print a null result as its first line; the stored record and the queue
        // message follow it in the same output.
        assertTrue(ok, ok.startsWith("result: null\n"));
        assertTrue(ok, ok.matches("(?s).*\"redorderno\":\"QR-RED-41\",\"status\":\"1\",\"redconfirmid\":100000000000000003,\"redcofirmnumber\":\"\\d{20}\".*"));
        // The queued message carries only the new red confirm's id, with operate "issue" and an
        // empty account and jqbh.
        assertTrue(ok, ok.contains("mq: imc.sim.redconfirm_queue {\"account\":\"\",\"ids\":[100000000000000003],\"jqbh\":\"\",\"operate\":\"issue\"}"));
        String failed = steps.get(1);
        assertTrue(failed, failed.contains("\"status\":\"3\",\"redconfirmid\":100000000000000005,\"reason\":\"税号91440300MA5RPA002Y未配置电子税局账号。\""));
        // Step 2 saves renew record 42 with status "3" and the same reason text that step 1
        // returned.
        assertTrue(steps.get(2), steps.get(2).contains("store: save sim_scan_renew_record 42 {\"id\":42,\"redorderno\":\"QR-RED-42\",\"status\":\"3\",\"reason\":\"税号91440300MA5RPA002Y未配置电子税局账号。\"}"));
        // on the platform: kept and bound; unknown to the platform: may be deleted
        assertTrue(steps.get(5), steps.get(5).startsWith("result: false\n") && steps.get(5).contains("store: save sim_red_confirm_bill 51 "));
        assertTrue(steps.get(6), steps.get(6).startsWith("result: true\n"));
    }
}
