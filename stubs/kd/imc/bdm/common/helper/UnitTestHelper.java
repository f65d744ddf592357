// Replacement for the base-data module's unit-test switch.
package kd.imc.bdm.common.helper;

public class UnitTestHelper {
    /** The system property that switches the unit-test mode on ("true"). */
    public static final String PROPERTY = "imc.unittest";

    /** Whether the process runs in unit-test mode: the system property imc.unittest is "true". */
    public static boolean isUnitTest() {
        return Boolean.getBoolean(PROPERTY);
    }
}
