// Replacement for the base-data module's tax-device helper (devices are rows of "bdm_tax_equipment").
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A device row: "equipmentno", "equipmenttype" (see EquipmentType), "epinfo" (the enterprise, its
 * "number" the tax number), "disen" ("1" enabled), "terminalno" (server devices have one row per
 * terminal), and the amount limits of each invoice kind.
 */
public class EquipmentHelper {
    public static final String ENTITY = "bdm_tax_equipment";
    public static final String ENABLED = "1";

    /** The device type of the equipment number, "" for an unknown device. */
    public static String getEquipmentTypeByNo(String equipmentNo) {
        if (equipmentNo == null || equipmentNo.trim().isEmpty()) {
            return "";
        }
        DynamicObject device = QueryServiceHelper.queryOne(ENTITY, "equipmenttype",
                new QFilter("equipmentno", "=", equipmentNo.trim()).toArray());
        return device == null ? "" : device.getString("equipmenttype");
    }

    /** Whether the equipment number is a device of the tax number that is enabled. */
    public static boolean isEnable(Object taxNo, Object equipmentNo) {
        if (taxNo == null || equipmentNo == null || equipmentNo.toString().trim().isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter("equipmentno", "=", equipmentNo.toString().trim())
                .and("epinfo.number", "=", taxNo.toString()).and("disen", "=", ENABLED).toArray());
    }

    /**
     * Whether the equipment number is a device of the tax number that is not enabled (disabled); a blank
     * number or a device the tax number does not have is not "disabled".
     */
    public static boolean isDisableJQBH(Object taxNo, Object equipmentNo) {
        if (taxNo == null || equipmentNo == null || equipmentNo.toString().trim().isEmpty()) {
            return false;
        }
        QFilter ofTaxNo = new QFilter("equipmentno", "=", equipmentNo.toString().trim()).and("epinfo.number", "=", taxNo.toString());
        return QueryServiceHelper.exists(ENTITY, ofTaxNo.toArray()) && !isEnable(taxNo, equipmentNo);
    }

    /** Whether the device type is driven through the local component ("0", "1", "2", see EquipmentType.taxDiff01Set). */
    public static boolean isComponentDevice(String equipmentType) {
        return equipmentType != null && kd.imc.bdm.common.constant.EquipmentType.taxDiff01Set.contains(equipmentType);
    }

    /** Whether the component reports the device connected (the tax-device replacement knows it). */
    public static boolean isDevOnline(String equipmentNo) {
        return equipmentNo != null && kd.imc.device.TaxDevices.exists(equipmentNo.trim());
    }
}
