/*
 * Holds the shared state of one vehicle invoice import check: where the rows come from, a pass
 * flag for the whole batch, and the allowed tax-disk device numbers. checkSuccess starts true and
 * only the setter lowers it, so the first failing row has to clear it for the batch.
 */
package kd.imc.sim.common.dto.vehicle;

import java.util.Set;

/**
 * 一次机动车（二手车）发票导入的整体校验信息：导入来源、整批是否校验通过、该组织可开机动车发票的金税盘设备
 */
public class VehicleInvoiceCheckDTO {

    /**
     * 导入来源：ISSUE 为开票导入（待开发票，需按开票要求校验），IMPORT 为已开发票的导入（历史发票入库）
     */
    public enum From {
        ISSUE,
        IMPORT
    }

    private From from;

    /**
     * 整批是否校验通过，任一行失败即为 false
     */
    private boolean checkSuccess = true;

    /**
     * 该组织维护的金税盘设备编号；为 null 时不限设备，只校验设备类型
     */
    private Set<String> jspEquipmentNoSet;

    /**
     * Leaves from null; use the From constructor to fix the source when the object is created.
     */
    public VehicleInvoiceCheckDTO() {
    }

    public VehicleInvoiceCheckDTO(From from) {
        this.from = from;
    }

    public From getFrom() {
        return from;
    }

    public void setFrom(From from) {
        this.from = from;
    }

    public boolean isCheckSuccess() {
        return checkSuccess;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        this.checkSuccess = checkSuccess;
    }

    public Set<String> getJspEquipmentNoSet() {
        return jspEquipmentNoSet;
    }

    public void setJspEquipmentNoSet(Set<String> jspEquipmentNoSet) {
        this.jspEquipmentNoSet = jspEquipmentNoSet;
    }
}
