/*
 * Runs queries against the platform register through a script and checks return codes and
 * payloads. Step 2 finds the invoice with code "01", step 3 returns "02", step 4 gives a status
 * record and step 5 an empty object.
 */
package kd.imc.sim.common.helper;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class RimLqptQueryHelperTest {

    @Test
    public void inspectionAndStatusAreAnsweredFromThePlatformRegister() {
        List<String> steps = JobScript.run("tax-platform-query.json");
        // The found invoice has an empty fpdm next to its 20-digit fphm.
        assertTrue(steps.get(2), steps.get(2).contains("\"returncode\":\"01\"")
                && steps.get(2).contains("\"invoice\":{\"fpdm\":\"\",\"fphm\":\"26442000000000000071\""));
        assertTrue(steps.get(3), steps.get(3).contains("\"returncode\":\"02\""));
        assertTrue(steps.get(4), steps.get(4).contains("\"fphm\":\"26442000000000000071\",\"fplx\":\"02\",\"fpzt\":\"0\""));
        // The last query's result is an empty JSON object.
        assertTrue(steps.get(5), steps.get(5).startsWith("result: {}"));
    }
}
