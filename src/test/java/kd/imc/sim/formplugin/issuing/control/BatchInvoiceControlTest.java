/*
 * Runs batch-issue-checks.json and checks, by step index, the invoice type chosen for a selection,
 * the refusals for bills already issued or still in asynchronous issue, and the queue messages
 * sent for vehicle bills. Both tests replay the full script, so the indexes follow the script's
 * step order.
 */
package kd.imc.sim.formplugin.issuing.control;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class BatchInvoiceControlTest {

    @Test
    public void selectionMixingAllElectronicWithOtherTypeGivesAllElectronic() {
        String mixed = JobScript.run("batch-issue-checks.json").get(6);
        // startsWith ties the check to the first thing the step printed, its result line, rather
        // than to any later message in the same output.
        assertTrue(mixed, mixed.startsWith("result: \"10xdp\""));
    }

    @Test
    public void batchChecksAndVehicleSubmission() {
        List<String> steps = JobScript.run("batch-issue-checks.json");
        assertTrue(steps.get(0), steps.get(0).startsWith("result: \"10xdp\""));
        assertTrue(steps.get(2), steps.get(2).contains("单据编号BAT-023,开票状态是“已开票”，不能进行开具。"));
        assertTrue(steps.get(3), steps.get(3).contains("单据编号BAT-024流水号ORD-024正在“异步开票中”，请重新选择。"));
        assertTrue(steps.get(4), steps.get(4).startsWith("result: true")
                && steps.get(4).contains("\"billno\":\"BAT-025\",\"orgid\":100,\"invoicetype\":\"10xdp\",\"issuestatus\":\"0\""));
        String vehicles = steps.get(5);
        // VEH-027 and VEH-028 must each get their own message on imc.sim.vehicle_queue.
        assertTrue(vehicles, vehicles.contains("mq: imc.sim.vehicle_queue VEH-027") && vehicles.contains("mq: imc.sim.vehicle_queue VEH-028"));
        assertTrue(vehicles, vehicles.contains("\"issuestatus\":\"4\",\"orderno\":\"VEH-027\",\"result\":\"\",\"issuesource\":\"\",\"jqbh\":\"\",\"account\":\"13800000001\""));
    }
}
