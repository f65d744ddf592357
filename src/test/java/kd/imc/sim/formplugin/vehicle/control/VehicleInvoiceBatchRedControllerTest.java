/*
 * Runs the vehicle batch red-flush job script and checks what its two steps log. In the first
 * step, blue invoice row 81 (number 00000801) is saved with status 3, and a new row is saved with
 * number 00000901, issue type 1, a negative total and the blue invoice's code and number as its
 * original.
 */
package kd.imc.sim.formplugin.vehicle.control;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class VehicleInvoiceBatchRedControllerTest {

    @Test
    public void redReplyMarksBlueAndInsertsRed() {
        List<String> steps = JobScript.run("vehicle-batch-red.json");
        String red = steps.get(0);
        assertTrue(red, red.contains("store: save sim_vatinvoice_vehicles 81 ") && red.contains("\"invoiceno\":\"00000801\",\"issuetype\":\"0\",\"invoicestatus\":\"3\""));
        assertTrue(red, red.contains("store: save sim_vatinvoice_vehicles 100000000000000001 "));
        assertTrue(red, red.contains("\"invoiceno\":\"00000901\",\"issuetype\":\"1\",\"invoicestatus\":\"0\"")
                && red.contains("\"totalamount\":-113000.00,\"originalinvoicecode\":\"144031900110\",\"originalinvoiceno\":\"00000801\""));
        // The second step must report the red-flush failure for invoice 00000802 (the device is
        // not connected) and must write nothing to the store.
        assertTrue(steps.get(1), steps.get(1).contains("args: [[\"00000802红冲失败：设备未连接。\"]") && !steps.get(1).contains("store:"));
    }
}
