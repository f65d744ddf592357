/*
 * Checks vehicle invoice rows before a batch import saves them, with failure reasons written to
 * the import logger. totalCheckDto is shared across all rows of the batch, while each row gets a
 * fresh AsyncCheckDTO; issuedCheck runs before commonCheck for every row.
 */
package kd.imc.sim.formplugin.vehicle;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.formplugin.issuing.helper.VehicleImportHelper;

/**
 * 机动车（二手车）已开发票导入：保存前逐行校验，失败原因记入导入日志
 */
public class VehicleInvoiceImportPlugin extends BatchImportPlugin {

    @Override
    public void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        VehicleInvoiceCheckDTO totalCheckDto = new VehicleInvoiceCheckDTO(VehicleInvoiceCheckDTO.From.IMPORT);
        // The tax-device set for the current organisation's tax number is fetched once per batch
        // and reused by every row.
        totalCheckDto.setJspEquipmentNoSet(VehicleImportHelper.getJspSet(VehicleImportHelper.getCurrentOrgTaxNo(), null));
        for (ImportBillData billData : billDatas) {
            // A fresh per-row DTO keeps one row's check state from carrying into the next.
            AsyncCheckDTO checkDto = new AsyncCheckDTO();
            VehicleImportHelper.issuedCheck(logger, billData, checkDto, totalCheckDto);
            VehicleImportHelper.commonCheck(logger, billData, checkDto, totalCheckDto);
        }
    }
}
