// Replacement for the sibling base-data module's EquipmentConstant: facts about tax-device types (an invoice's issuesource).
package kd.imc.bdm.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EquipmentConstant {

    /**
     * The device types whose electronic invoices come as OFD files: the tax UKey ("1") and the hosted
     * UKeys ("7", "11"); the other devices give PDF files.
     */
    public static final Set<String> OFD_DEVICE_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("1", "7", "11")));

    private EquipmentConstant() {
    }

    /** Whether invoices of the device type (issuesource) have OFD layout files. */
    public static boolean isOfdDevice(String equipmentType) {
        return equipmentType != null && OFD_DEVICE_TYPES.contains(equipmentType.trim());
    }
}
