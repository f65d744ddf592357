/*
 * Saves invoices reported by an invoice sync into sim_vatinvoice, one entry at a time. Each entry
 * is matched on invoice code and number. A match has its status and some buyer fields refreshed,
 * while a new entry becomes a fresh record with generated bill and order numbers. Both paths then
 * get the same base invoice type and tax org updates before being saved, and new records are also
 * added to the wide invoice table before the after-save step runs.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.DeviceUtil;

/**
 * 发票同步回调处理类
 */
public class InvoiceSyncResponseControl {

    /**
     * 逐笔处理发票同步返回结果
     */
    public static String singleResponse(JSONArray invoiceArr, long orgId) {
        // An empty or null array returns a message and saves nothing.
        if (CollectionUtils.isEmpty(invoiceArr)) {
            return ResManager.loadKDString("没有找到可同步数据。", "InvoiceSyncResponseControl_1", "imc-sim-service",
                new Object[0]);
        }
        for (int i = 0; i < invoiceArr.size(); i++) {
            JSONObject resultObj = invoiceArr.getJSONObject(i);
            // Null entries are skipped. The success message is returned once the loop ends,
            // whatever the entries held.
            if (resultObj != null) {
                String invoiceCode = resultObj.getString("invoicecode");
                String invoiceNo = resultObj.getString("invoiceno");
                // 判断是否已经同步过
                DynamicObject vatObj = checkExist(invoiceCode, invoiceNo);
                boolean invoiceExist = false;
                if (vatObj != null) {
                    invoiceExist = true;
                }
                // 票状态的更新
                if (invoiceExist) {
                    invoiceExist(resultObj, vatObj);
                } else {
                    vatObj = transObj(resultObj);
                    // The bill number puts a fixed prefix and suffix around a generated batch
                    // number.
                    vatObj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
                    vatObj.set("issuesource", DeviceUtil.getDevType(resultObj.getString("jqbh")));
                    vatObj.set("jqbh", resultObj.getString("jqbh"));
                    vatObj.set("orgid", orgId);
                    vatObj.set("ofdstatus", "0");
                    IssueInvoiceService.updateDiscountInfo(vatObj);
                }
                vatObj.set("buyertype", "2");// buyertype 标记单据行数据来自于发票同步
                IssueInvoiceService.updateBaseInvoiceType(vatObj);
                IssueInvoiceService.updateTaxOrg(vatObj);
                // 保存发票信息
                DynamicObject saveObj = (DynamicObject)ImcSaveServiceHelper.save(vatObj);
                // Records that already existed skip the wide table step.
                if (!invoiceExist) {
                    WideInvoiceSevice.addInvoiceToWide(saveObj);
                }
                // Receives the record as it was before the save rather than the saved copy, plus
                // whether it already existed.
                InvoiceSyncControl.afterSaveInvoice(invoiceExist, vatObj);
            }
        }
        return ResManager.loadKDString("发票同步成功", "InvoiceSyncResponseControl_0", "imc-sim-service", new Object[0]);
    }

    /**
     * 发票已存在后处理
     */
    public static void invoiceExist(JSONObject resultObj, DynamicObject vatObj) {
        // Overwrites status, issue type, buyer address, buyer bank, remark, skm and check code
        // from the sync data, writing null where a key is absent. Bill status and org are set only
        // when empty; the org falls back to that of the current request.
        String invoiceStatus = resultObj.getString("invoicestatus");
        vatObj.set("invoicestatus", invoiceStatus);
        if (StringUtils.isBlank(vatObj.getString("billstatus"))) {
            vatObj.set("billstatus",
                BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        }
        String issueType = resultObj.getString("issuetype");
        vatObj.set("issuetype", issueType);
        vatObj.set("buyeraddr", resultObj.getString("buyeraddr"));
        vatObj.set("buyerbank", resultObj.getString("buyerbank"));
        vatObj.set("remark", resultObj.getString("remark"));
        if (vatObj.get("orgid") == null) {
            vatObj.set("orgid", RequestContext.get().getOrgId());
        }
        // 增加skm和校验码
        vatObj.set("skm", resultObj.getString("skm"));
        vatObj.set("checkcode", resultObj.getString("checkcode"));
        // 移除result结果
        vatObj.set("result", "");
    }

    /**
     * 按发票代码和号码查询已存在的发票
     */
    private static DynamicObject checkExist(String invoicecode, String invoiceno) {
        // Matches on both code and number and loads every property, so the record can be saved
        // back in full. The caller treats a null result as not yet synced.
        QFilter filter = new QFilter("invoicecode", "=", invoicecode);
        filter.and("invoiceno", "=", invoiceno);
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
    }

    /**
     * 转换详细
     */
    public static DynamicObject transObj(JSONObject resultObj) {
        // The JSON is copied onto the new record first, so the fixed values set afterwards win
        // over keys of the same name in the data.
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.json2DynamicObjectContainItems(resultObj, invoiceObj, false);
        invoiceObj.set("buyertype", "2");// buyertype 标记单据行数据来自于发票同步
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("createtime", new Date());
        invoiceObj.set("billstatus",
            BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        // A blank order number is replaced by a random UUID.
        String ddh = StringUtils.isBlank(resultObj.getString("orderno")) ? UUID.randomUUID()
            : resultObj.getString("orderno");
        invoiceObj.set("orderno", ddh);
        invoiceObj.set("issuetime", resultObj.get("issuetime"));
        invoiceObj.set("invaliddate", resultObj.get("invaliddate"));
        // 发票同步移除发票方向，发票票种，发票状态字段中不为数值的字符串
        InvoiceUtils.filterOneInvoiceIllegalItems(invoiceObj);
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        return invoiceObj;
    }

}
