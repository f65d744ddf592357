/*
 * Applies the response of a red-letter issue request for a vehicle invoice. On success it marks
 * the original blue invoice as red-flushed and saves a new red invoice record built from it, both
 * in one transaction. On failure it records a message for the caller. handleRespData is the entry
 * point, and createRedInvoice builds the red record from the blue one plus the values returned in
 * the response.
 */
package kd.imc.sim.formplugin.vehicle.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;

public class VehicleInvoiceBatchRedController {

    private static Log LOGGER = LogFactory.getLog(VehicleInvoiceBatchRedController.class);

    /**
     * Returns the saved red invoice, or null when errcode is not "0"; in that case the blue
     * invoice is not modified and a formatted message with its invoice number and the response
     * description is appended to errorMsg, so a caller handling a batch can collect failures and
     * continue.
     */
    public static DynamicObject handleRespData(List<String> errorMsg, DynamicObject vehicle, JSONObject response) {
        DynamicObject redInvoice = null;
        if("0".equals(response.getString("errcode"))) {
            // The sjd field holds the issued red invoice as a JSON string, parsed here so
            // createRedInvoice can read its code, number, serial number and check code.
            String sjd = response.getString("sjd");
            JSONObject resInvoice= JSONObject.parseObject(sjd);
            // 回写蓝票状态为已红冲
            vehicle.set("invoicestatus", "3");
            redInvoice = createRedInvoice(vehicle, resInvoice);

            // The blue invoice update and the red invoice save share one required transaction: if
            // either throws, the transaction is marked for rollback, the error is logged and
            // rethrown as a KDBizException with code 5003, so the status change and the red record
            // are rolled back together.
            TXHandle tx = TX.required();
            try {
                SaveServiceHelper.update(vehicle);
                ImcSaveServiceHelper.save(redInvoice);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(e);
                throw new KDBizException(new ErrorCode("5003", e.getMessage()));
            } finally {
                tx.close();
            }
        } else {
            errorMsg.add(String.format(ResManager.loadKDString("%1$s红冲失败：%2$s。", "VehicleInvoiceBatchRedController_0", "imc-sim-service", new Object[0])
                , vehicle.getString("invoiceno"), response.getString("description")));
        }
        return redInvoice;
    }

    /**
     * 创建红字发票数据
     */
    private static DynamicObject createRedInvoice(DynamicObject invoice, JSONObject invoiceJson) {
        // Starts from a full copy of the blue invoice, then overrides the fields that differ: code
        // and number from fpdm and fphm, original code and number pointing back to the blue
        // invoice, the current time as issue and create time, red issue type, status 0, and
        // cleared void date and voider.
        String fphm = invoiceJson.getString("fphm");
        String fpdm = invoiceJson.getString("fpdm");
        String serialNum = invoiceJson.getString("serialnum");
        String jym = invoiceJson.getString("jym");
        // The copy is made before the overrides below, so each field set afterwards replaces the
        // copied blue value; amounts are negated, e.g. a blue totalamount of 100.00 becomes
        // -100.00, and the bill number takes the form 600_ plus a fresh batch number plus _0001.
        DynamicObject vehiclesRedInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");

        // 复制参数
        DynamicObjectUtil.copyDynamicObject(invoice, vehiclesRedInvoice);
        // 原蓝票代码
        vehiclesRedInvoice.set("originalinvoicecode", invoice.getString("invoicecode"));
        // 原蓝票号码
        vehiclesRedInvoice.set("originalinvoiceno", invoice.getString("invoiceno"));
        // 红票代码
        vehiclesRedInvoice.set("invoicecode", fpdm);
        // 红票号码
        vehiclesRedInvoice.set("invoiceno", fphm);
        // 开票时间
        vehiclesRedInvoice.set("issuetime",new Date());
        // 创建时间
        vehiclesRedInvoice.set("createtime",new Date());
        // 发票用途 红票
        vehiclesRedInvoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        // 发票状态
        vehiclesRedInvoice.set("invoicestatus", "0");
        // 单据编号
        vehiclesRedInvoice.set("billno", "600_" + UUID.getBatchNumber() + "_0001");
        // 开票人名称
        vehiclesRedInvoice.set("drawer", invoice.getString("drawer"));
        // 不含税金额 取负
        vehiclesRedInvoice.set("totalamount", invoice.getBigDecimal("totalamount").negate());
        // 含税合计 取负
        vehiclesRedInvoice.set("invoiceamount", invoice.getBigDecimal("invoiceamount").negate());
        // 合计税额
        vehiclesRedInvoice.set("totaltax", invoice.getBigDecimal("totaltax").negate());
        // 校验码
        vehiclesRedInvoice.set("skm", jym);
        // 流水号
        vehiclesRedInvoice.set("orderno", serialNum);
        // 作废日期
        vehiclesRedInvoice.set("invaliddate", "");
        // 作废人
        vehiclesRedInvoice.set("invalider", "");
        return vehiclesRedInvoice;
    }
}
