// Replacement for the sibling base-data module's DeviceHelper: facts about the device an invoice was issued on.
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.constant.EquipmentConstant;

public class DeviceHelper {

    private DeviceHelper() {
    }

    /** Whether invoices of the device type (an invoice's issuesource) come as OFD files (see EquipmentConstant). */
    public static boolean isOfdDevice(String issueSource) {
        return EquipmentConstant.isOfdDevice(issueSource);
    }
}
