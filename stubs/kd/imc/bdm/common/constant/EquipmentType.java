// Replacement for the sibling base-data module's tax-device types: the code stored in bdm_tax_equipment.equipmenttype (and an invoice's issuesource).
package kd.imc.bdm.common.constant;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EquipmentType {

    /** Device type code -> name. */
    public static final Map<String, String> EQUIPMENT_MAP;

    /**
     * The device types driven through the local component, whose single-line tax difference may be
     * at most 0.01; every other device type allows 0.06.
     */
    public static final Set<String> taxDiff01Set;

    /** The device types hosted on the LY server. */
    private static final Set<String> LY_SERVER_SET;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("0", "税控盘");
        map.put("1", "税务UKey");
        map.put("2", "金税盘");
        map.put("3", "金税盘（服务器）");
        map.put("4", "托管设备（金税盘）");
        map.put("6", "托管设备（税控盘）");
        map.put("7", "托管设备（税务UKey）");
        map.put("8", "百望服务器设备");
        map.put("9", "联云托管设备（金税盘）");
        map.put("10", "联云托管设备（税控盘）");
        map.put("11", "联云托管设备（税务UKey）");
        EQUIPMENT_MAP = Collections.unmodifiableMap(map);

        Set<String> diff01 = new HashSet<>();
        diff01.add("0");
        diff01.add("1");
        diff01.add("2");
        taxDiff01Set = Collections.unmodifiableSet(diff01);

        Set<String> ly = new HashSet<>();
        ly.add("9");
        ly.add("10");
        ly.add("11");
        LY_SERVER_SET = Collections.unmodifiableSet(ly);
    }

    private EquipmentType() {
    }

    /** Whether the device type is one hosted on the LY server ("9", "10", "11"). */
    public static boolean isLyServer(String equipmentType) {
        return equipmentType != null && LY_SERVER_SET.contains(equipmentType);
    }

    /** The name of a device type, or "" for an unknown code. */
    public static String getNameByCode(String equipmentType) {
        String name = equipmentType == null ? null : EQUIPMENT_MAP.get(equipmentType);
        return name == null ? "" : name;
    }
}
