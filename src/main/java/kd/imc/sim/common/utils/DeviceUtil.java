/*
 * Looks up a tax equipment's type code by its equipment number with a single query on
 * bdm_tax_equipment. An empty string is returned instead of null when there is no number or no
 * matching equipment.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税控设备
 */
public class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * 设备类型（税控设备 bdm_tax_equipment 的 equipmenttype）：0、1、2 本地开票组件，3 其他，
     * 4、6、7 托管模式，8 百望服务器，9、10、11 联云服务器。设备号为空或设备不存在时返回空串。
     */
    public static String getDevType(String equipmentNo) {
        if (StringUtils.isBlank(equipmentNo)) {
            return "";
        }
        // Only the equipmenttype column is read, filtered by exact equipment number.
        DynamicObject equipment = QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmenttype",
                new QFilter("equipmentno", "=", equipmentNo).toArray());
        return equipment == null ? "" : equipment.getString("equipmenttype");
    }
}
