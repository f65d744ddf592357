// Replacement for the base-data module's tax-device utilities: the devices and terminals of a seller, and their drop-downs.
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.EquipmentHelper;

/** Devices are rows of "bdm_tax_equipment" (see EquipmentHelper); server devices (type "8") list their terminals. */
public class EquipmentUtil {
    /** The device type whose rows carry terminal numbers (the BW server). */
    public static final String SERVER_TYPE = "8";

    /**
     * The device with this number: the one of the organisation's enterprise when there is one, else
     * any device with the number; null when there is none.
     */
    public static DynamicObject getDevByCode(long orgId, String equipmentNo) {
        if (equipmentNo == null || equipmentNo.trim().isEmpty()) {
            return null;
        }
        DynamicObject enterprise = TaxUtils.getEnterpriseDynamicObjectByOrg(orgId);
        if (enterprise != null) {
            DynamicObject device = getEquipmentDynamicObjectByDevNo(equipmentNo, enterprise.getString("number"));
            if (device != null) {
                return device;
            }
        }
        return BusinessDataServiceHelper.loadSingle(EquipmentHelper.ENTITY,
                new QFilter("equipmentno", "=", equipmentNo.trim()).toArray());
    }

    /**
     * The organisation's default device: the device "defaultdev" of its bdm_org row, else the first enabled
     * device of its enterprise (by number); null when there is none.
     */
    public static DynamicObject getDefaultDev(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject org = TaxUtils.getOrgDynamicObject(orgId);
        if (org != null) {
            DynamicObject device = getDevByCode(orgId, org.getString("defaultdev"));
            if (device != null) {
                return device;
            }
        }
        DynamicObject enterprise = org == null ? null : org.getDynamicObject("epinfo");
        if (enterprise == null) {
            enterprise = TaxUtils.getEnterpriseDynamicObjectByOrg(orgId);
        }
        if (enterprise == null) {
            return null;
        }
        DynamicObject[] devices = BusinessDataServiceHelper.load(EquipmentHelper.ENTITY, "",
                new QFilter("epinfo.number", "=", enterprise.getString("number"))
                        .and("disen", "=", EquipmentHelper.ENABLED).toArray(), "equipmentno");
        return devices.length == 0 ? null : devices[0];
    }

    /** The (first) device row with this number of the tax number, or null. */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String equipmentNo, String taxNo) {
        DynamicObject[] rows = getEquipmentListByDevNo(equipmentNo, taxNo);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * The device row with this number of the tax number; for a device with terminals (server devices,
     * one row per terminal) the row of the terminal when one is given. Null when there is none.
     */
    public static DynamicObject getCommonEquipment(String equipmentNo, String taxNo, String terminalNo) {
        DynamicObject[] rows = getEquipmentListByDevNo(equipmentNo, taxNo);
        if (rows.length == 0) {
            return null;
        }
        if (terminalNo != null && !terminalNo.trim().isEmpty()) {
            for (DynamicObject row : rows) {
                if (terminalNo.trim().equals(row.getString("terminalno"))) {
                    return row;
                }
            }
        }
        return rows[0];
    }

    /** All device rows with this number of the tax number (one per terminal for a server device). */
    public static DynamicObject[] getEquipmentListByDevNo(String equipmentNo, String taxNo) {
        if (equipmentNo == null || equipmentNo.trim().isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("equipmentno", "=", equipmentNo.trim());
        if (taxNo != null && !taxNo.trim().isEmpty()) {
            filter.and("epinfo.number", "=", taxNo.trim());
        }
        return BusinessDataServiceHelper.load(EquipmentHelper.ENTITY, "", filter.toArray(), "terminalno");
    }

    /** The enabled terminals of the device, in terminal-number order, without repeats. */
    public static List<String> getTerminanMapListByDevNo(String equipmentNo, String taxNo) {
        List<String> terminals = new ArrayList<>();
        for (DynamicObject row : getEquipmentListByDevNo(equipmentNo, taxNo)) {
            String terminal = row.getString("terminalno");
            if (EquipmentHelper.ENABLED.equals(row.getString("disen")) && !terminal.trim().isEmpty() && !terminals.contains(terminal)) {
                terminals.add(terminal);
            }
        }
        return terminals;
    }

    /**
     * The enabled devices of the organisation's (bdm_org) enterprise as caption -> equipment number, the
     * caption "number(type name)"; equipmentType, when given, keeps that type only.
     */
    public static Map<String, String> getBindDevList(DynamicObject org, String equipmentType) {
        Map<String, String> devices = new LinkedHashMap<>();
        DynamicObject enterprise = org == null ? null : org.getDynamicObject("epinfo");
        if (enterprise == null) {
            return devices;
        }
        return enabledDevices(enterprise.getString("number"), equipmentType);
    }

    private static Map<String, String> enabledDevices(String taxNo, String equipmentType) {
        Map<String, String> devices = new LinkedHashMap<>();
        if (taxNo == null || taxNo.trim().isEmpty()) {
            return devices;
        }
        QFilter filter = new QFilter("epinfo.number", "=", taxNo.trim()).and("disen", "=", EquipmentHelper.ENABLED);
        if (equipmentType != null && !equipmentType.isEmpty()) {
            filter.and("equipmenttype", "=", equipmentType);
        }
        for (DynamicObject device : BusinessDataServiceHelper.load(EquipmentHelper.ENTITY, "equipmentno,equipmenttype",
                filter.toArray(), "equipmentno")) {
            String number = device.getString("equipmentno");
            String typeName = EquipmentType.getNameByCode(device.getString("equipmenttype"));
            devices.putIfAbsent(typeName.isEmpty() ? number : number + "(" + typeName + ")", number);
        }
        return devices;
    }

    /**
     * Offers the seller's enabled devices in the device field and the chosen device's terminals in the
     * terminal field; with selectFirst, a field whose value is not among the options takes the first one.
     */
    public static void initEquipmentAndTerminal(AbstractFormPlugin plugin, Long orgId, String taxNo, String deviceField,
            String terminalField, boolean selectFirst) {
        Map<String, String> devices = enabledDevices(taxNo, null);
        ViewUtil.setDropDownViewData(plugin, deviceField, devices);
        Object current = plugin.getView().getModel().getValue(deviceField);
        String device = current == null ? "" : current.toString();
        if (selectFirst && !devices.containsValue(device)) {
            device = devices.isEmpty() ? "" : devices.values().iterator().next();
            plugin.getView().getModel().setValue(deviceField, device.isEmpty() ? null : device);
        }
        showTerminalNo(plugin, device, taxNo, terminalField, selectFirst);
    }

    /**
     * Offers the device's terminals in the terminal field (server devices only; others none); with
     * selectFirst, a field whose value is not among them takes the first one (blank when there is none).
     */
    public static void showTerminalNo(AbstractFormPlugin plugin, String equipmentNo, String taxNo, String terminalField,
            boolean selectFirst) {
        DynamicObject device = getEquipmentDynamicObjectByDevNo(equipmentNo, taxNo);
        List<String> terminals = device != null && SERVER_TYPE.equals(device.getString("equipmenttype"))
                ? getTerminanMapListByDevNo(equipmentNo, taxNo) : new ArrayList<>();
        Map<String, String> options = new LinkedHashMap<>();
        for (String terminal : terminals) {
            options.put(terminal, terminal);
        }
        ViewUtil.setDropDownViewData(plugin, terminalField, options);
        Object current = plugin.getView().getModel().getValue(terminalField);
        if (selectFirst && (current == null || !terminals.contains(current.toString()))) {
            plugin.getView().getModel().setValue(terminalField, terminals.isEmpty() ? null : terminals.get(0));
        }
    }
}
