package kd.imc.sim.formplugin.redconfirm.helper;
import com.google.common.collect.ImmutableSet;
import java.util.Date;
import java.util.regex.Matcher;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.BillArchiveHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds red-letter invoices awaiting issue from red confirmation bills, and finds or checks the
 * ones that already exist.
 */
public class RedConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);

    /**
     * 红字确认单状态集合：05、06、07、08、09、10
     */
    private static final ImmutableSet<String> validConfirmStatus =
            new ImmutableSet.Builder<String>().add("05", "06", "07", "08", "09", "10").build();

    /**
     * 创建待开发票
     *
     * @param redConfirmBill 红字确认单对象
     * @return 待开发票
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirmBill) {
        // Two paths. Vehicle and used-car types are copied from the blue vehicle invoice and saved
        // here. Every other type is rebuilt from the confirmation bill and returned unsaved, so
        // the caller must persist it.
        String redConfirmNumber = redConfirmBill.getString("number");
        String sellerTaxNo = redConfirmBill.getString("salertaxno");

        // 申请方为第三方时，使用第三方纳税人识别号
        if (redConfirmBill.getString("applicant").equals("3")) {
            String thirdPartyTaxNo = redConfirmBill.getString("partytaxno");
            if (StringUtils.isBlank(thirdPartyTaxNo)) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单“%s”对应的第三方纳税人识别号不存在，请先维护。", "RedConfirmBillHelper_19", "imc-sim-service", new Object[0]), redConfirmNumber));
            }
            // sellerTaxNo is used only in the lock key, so a third-party applicant locks under the
            // third party's tax number.
            sellerTaxNo = thirdPartyTaxNo;
        }

        // The key is tax number plus confirmation number, so repeated submits for the same bill
        // under the same tax number are serialized.
        String lockKey = sellerTaxNo + redConfirmNumber;
        try (DLock lock = DLock.create(lockKey)) {
            // 获取锁失败则抛出异常结束
            if (!lock.tryLock(20)) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单“%s”开票中，请稍后重试。", "RedConfirmBillHelper_17", "imc-sim-service", new Object[0]), redConfirmNumber));
            }
            // The cache marker is never removed in this method. It outlives the lock, which is
            // released when the method returns, so a repeat submit arriving right after a finished
            // one is still rejected until the cache drops the marker.
            if (StringUtils.isNotBlank(CacheHelper.get("issueRedConfirmCache" + lockKey))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单“%s”开票中，请稍后重试。", "RedConfirmBillHelper_17", "imc-sim-service", new Object[0]), redConfirmNumber));
            }
            CacheHelper.put("issueRedConfirmCache" + lockKey, lockKey, 20);
            if (InvoiceUtils.isVehicleInvoice(redConfirmBill.getString("invoicetype"))
                    || InvoiceUtils.isUsedCarInvoice(redConfirmBill.getString("invoicetype"))) {
                // The prefixed order number keeps vehicle red invoices from sharing order numbers
                // with the confirmation bill. The lookup falls back to infocode, and any existing
                // invoice is returned unchanged, so repeat calls never create a second one.
                String orderNo = "vehicle_" + redConfirmBill.getString("orderno");
                DynamicObject wait = QueryServiceHelper.queryOne("sim_vatinvoice_vehicles", "id", new QFilter("orderno", "=", orderNo).toArray());
                if (wait == null) {
                    wait = QueryServiceHelper.queryOne("sim_vatinvoice_vehicles", "id", new QFilter("infocode", "=", redConfirmBill.getString("number")).toArray());
                }
                if (wait != null) {
                    return BusinessDataServiceHelper.loadSingle(wait.get("id"), "sim_vatinvoice_vehicles");
                }
                DynamicObject newRedInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");

                // The invoice code narrows the match only when the confirmation bill carries one.
                QFilter qFilter = new QFilter("invoiceno", "=", redConfirmBill.getString("originalinvoiceno"));
                if (StringUtils.isNotEmpty(redConfirmBill.getString("originalinvoicecode"))) {
                    qFilter.and("invoicecode", "=", redConfirmBill.getString("originalinvoicecode"));
                }
                DynamicObject blueVehicleInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), qFilter.toArray());

                DynamicObjectUtil.copyDynamicObject(blueVehicleInvoice, newRedInvoice);
                newRedInvoice.set("invoicetype", redConfirmBill.getString("invoicetype"));
                newRedInvoice.set("orderno", orderNo);
                newRedInvoice.set("originalinvoicecode", blueVehicleInvoice.getString("invoicecode"));
                newRedInvoice.set("originalinvoiceno", blueVehicleInvoice.getString("invoiceno"));
                newRedInvoice.set("originalissuetime", blueVehicleInvoice.get("issuetime"));
                newRedInvoice.set("infocode", redConfirmBill.getString("number"));
                newRedInvoice.set("govuuid", redConfirmBill.getString("govuuid"));
                // These clear identity and status fields copied from the blue invoice, so the red
                // invoice starts unnumbered and unissued.
                newRedInvoice.set("invoicecode", "");
                newRedInvoice.set("invoiceno", "");
                newRedInvoice.set("createtime", new Date());
                newRedInvoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
                newRedInvoice.set("issuestatus", IssueStatusEnum.underway.getCode());
                newRedInvoice.set("invoicestatus", "");
                newRedInvoice.set("invaliddate", "");
                newRedInvoice.set("invalider", "");
                newRedInvoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg")));
                newRedInvoice.set("billsource", "2");
                // The red amounts mirror the blue ones, e.g. a total of 100.00 becomes -100.00.
                newRedInvoice.set("totalamount", blueVehicleInvoice.getBigDecimal("totalamount").negate());
                newRedInvoice.set("invoiceamount", blueVehicleInvoice.getBigDecimal("invoiceamount").negate());
                newRedInvoice.set("totaltax", blueVehicleInvoice.getBigDecimal("totaltax").negate());

                if (EnterpriseHelper.isLqptOrLqptCombineChannel(blueVehicleInvoice.getString("salertaxno"))
                        && InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(blueVehicleInvoice.getString("invoicetype"))) {
                    newRedInvoice.set("buyernation", blueVehicleInvoice.get("buyernation"));
                }

                ImcSaveServiceHelper.save(newRedInvoice);
                return newRedInvoice;
            }
            // 已存在待开发票时，校验开票状态后删除，再根据红字确认单重新生成
            DynamicObject waitInvoice = getInvoiceFromRedConfirm(redConfirmBill);
            if (waitInvoice != null) {
                // The lookup loaded it with an empty field list, so the full entity is reloaded
                // before its fields are read.
                waitInvoice = BusinessDataServiceHelper.loadSingle(waitInvoice.getPkValue(), "sim_vatinvoice");
                logger.info(String.format("redConfirmBillNo:%s,govuuid:%s,orderNo:%s",
                        redConfirmBill.getString("number"),
                        redConfirmBill.getString("govuuid"),
                        waitInvoice.getString("orderno")));
                String issueStatus = waitInvoice.getString("issuestatus");
                // Only an invoice never issued or whose issue failed may be replaced. Any other
                // status stops the whole submit.
                if (!IssueStatusEnum.none.getCode().equals(issueStatus)
                        && !IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票状态为“%s”不能“提交开票”。",
                            "RedConfirmBillHelper_0", "imc-sim-service", new Object[0]), IssueStatusEnum.getName(issueStatus)));
                }
                // The delete runs in its own new transaction, so it commits apart from the
                // caller's transaction. Any throwable marks it for rollback and is rethrown.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), new Object[]{waitInvoice.getPkValue()});
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }

            DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            //复制红字信息表属性赋值给待开票发票
            DynamicObjectUtil.copyDynamicObject(redConfirmBill, invoiceObj, false, true, true);

            // The regenerated invoice keeps the number and issue time of the one just deleted.
            if (null != waitInvoice) {
                invoiceObj.set("invoiceno", waitInvoice.getString("invoiceno"));
                invoiceObj.set("issuetime", waitInvoice.getDate("issuetime"));
            } else {
                //清除发票号码跟开票日期
                invoiceObj.set("issuetime", null);
                invoiceObj.set("invoiceno", "");
            }
            // The blue invoice is matched on number alone, with no invoice code.
            QFilter qFilter = new QFilter("invoiceno", "=",
                    invoiceObj.getString("originalinvoiceno"));
            String fields = String.join(",", "payee", "reviewer", "cardtype");
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", fields, qFilter.toArray());
            if (blueInvoice != null) {
                // Card type is always taken from the blue invoice. Payee and reviewer are taken
                // only when the confirmation bill left them blank.
                invoiceObj.set("cardtype", blueInvoice.get("cardtype"));

                // 收款人
                if (StringUtils.isBlank(invoiceObj.getString("payee"))) {
                    invoiceObj.set("payee", blueInvoice.get("payee"));
                }
                // 复核人
                if (StringUtils.isBlank(invoiceObj.getString("reviewer"))) {
                    invoiceObj.set("reviewer", blueInvoice.get("reviewer"));
                }
            }
            //清除合并标签
            invoiceObj.set("mergelable", "");
            invoiceObj.set("issuestatus", IssueStatusEnum.none.getCode());
            DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = (DynamicObject) items.get(i);
                // Lines are renumbered from 0 in collection order.
                item.set("seq", i);
                ZeroTaxMarkUtil.handlerZeroTaxMark(item);
                // 提取简化商品名称
                if (item.getString("goodsname").startsWith("*")) {
                    Matcher matcher = SimpleGoodsNameUtil.REGEX_GOODS_NAME.matcher(item.getString("goodsname"));
                    if (matcher.find()) {
                        item.set("simplegoodsname", matcher.group());
                    }
                }
            }
            // 来源为10时设置比对状态
            invoiceObj.set("contraststatus",
                    "10".equals(redConfirmBill.getString("source")) ? "10" : "");
            //填充红票字段
            invoiceObj.set("infocode", redConfirmBill.getString("number"));
            invoiceObj.set("createtime", new Date());
            //买方类型
            String source = redConfirmBill.getString("source");
            // Sources 5 and 10 give buyer type 4. Every other source gives 0.
            invoiceObj.set("buyertype", ("5".equals(source) || "10".equals(source)) ? "4" : "0");
            invoiceObj.set("issuesource", "");
            invoiceObj.set("issuetype", IssueTypeEnum.red.getValue());

            invoiceObj.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg")));
            // This runs after orgid is set from createorg, so that org stays whenever a relation
            // or source bill is missing.
            updateRedInvoiceOrg(redConfirmBill, invoiceObj);

            invoiceObj.set("taxedtype", TaxedTypeEnum.normal.getValue());
            invoiceObj.set("inventorymark", "0");
            invoiceObj.set("issuewritebackstatus", "0");
            invoiceObj.set("abolishwritebackstatus", "2");
            String interfaceCode = redConfirmBill.getString("interfacecode");
            if (OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode().equals(interfaceCode)) {
                invoiceObj.set("datahash", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
            }
            invoiceObj.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
            IssueInvoiceService.reverseBuyerSellerByPurchase(invoiceObj);
            return invoiceObj;
        }
    }

    /**
     * 根据红字确认单来源设置红票组织
     */
    private static void updateRedInvoiceOrg(DynamicObject redConfirmBill, DynamicObject invoiceObj) {
        // 查询原单据的组织信息
        if ("10".equals(redConfirmBill.getString("source"))) {
            // 匹配组织
            DynamicObject relation = QueryServiceHelper.queryOne("sim_match_inv_relation", "sbillid", new QFilter("tbillid", "=", redConfirmBill.getPkValue()).toArray());
            // With no match relation or match bill, the org from createorg is kept.
            if (relation == null) {
                return;
            }
            DynamicObject matchBill = QueryServiceHelper.queryOne("sim_match_bill", "org.id", new QFilter("id", "=", relation.get("sbillid")).toArray());
            if (matchBill == null) {
                return;
            }
            invoiceObj.set("orgid", matchBill.get("org.id"));
        } else if ("5".equals(redConfirmBill.getString("source"))) {
            //开票申请组织
            DynamicObject relation = QueryServiceHelper.queryOne("sim_bill_inv_relation", "sbillid",
                    new QFilter("tbillid", "=", redConfirmBill.getPkValue()).toArray());
            if (relation == null) {
                return;
            }
            Object billId = relation.get("sbillid");
            DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "orgid.id", new QFilter("id", "=", billId).toArray());
            if (bill == null) {
                // This falls back to the archive entity when the original bill is no longer in the
                // live table.
                String tEntityKey = BillArchiveHelper.getArchiveEnetity("sim_original_bill");
                if (StringUtils.isNotBlank(tEntityKey)) {
                    bill = QueryServiceHelper.queryOne(tEntityKey, "orgid.id", new QFilter("id", "=", billId).toArray());
                }
            }
            if (bill == null) {
                return;
            }
            invoiceObj.set("orgid", bill.get("orgid.id"));
            logger.info("updateRedInvoiceOrg 红票设置为开票申请单组织");
        }
    }

    /**
     * 获取申请税号
     */
    @Deprecated
    public static String getApplyTaxNo(DynamicObject redConfirmBill) {
        String taxNo;
        // Only applicant "2" selects the seller's tax number. Every other value, including "3",
        // selects the buyer's.
        if ("2".equals(redConfirmBill.getString("applicant"))) {
            taxNo = redConfirmBill.getString("salertaxno");
        } else {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        return taxNo;
    }

    /**
     * 获取发票开票人税号
     *
     * @param redConfirm 红字确认单
     * @return 开票人税号
     */
    public static String getIssueTaxNo(DynamicObject redConfirm) {
        String specialType = redConfirm.getString("specialtype");
        // Special type "02" is issued under the buyer's tax number. Any other value, including
        // null, uses the seller's.
        if ("02".equals(specialType)) {
            return redConfirm.getString("buyertaxno");
        }
        return redConfirm.getString("salertaxno");
    }

    /**
     * 根据红字确认单查询待开发票
     *
     * @param redConfirm 红字确认单
     * @return 待开发票
     */
    public static DynamicObject getInvoiceFromRedConfirm(DynamicObject redConfirm) {
        // 查询订单号，用于查询待开发票
        String orderNo = redConfirm.getString("orderno");
        // An order-number match wins over every filter below.
        DynamicObject wait = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", new QFilter("orderno", "=", orderNo).toArray());
        if (wait != null) {
            return wait;
        }
        // 按销方税号及其对应的组织查找待开发票
        QFilter taxNoFilter = new QFilter("salertaxno", "=", redConfirm.getString("salertaxno"));
        // The search is restricted to orgs linked to the seller tax number.
        taxNoFilter.and("orgid", "in", new OrgHelper().getOrgIdsByTaxNo(redConfirm.getString("salertaxno")));
        Date uploadDate = redConfirm.getDate("uploaddate");
        // This gives a lower bound only, e.g. an upload at 10:30 matches invoices created from
        // 9:30 on. Without an upload date there is no time limit.
        if (uploadDate != null) {
            // 只查上传日期前一小时之后创建的发票
            taxNoFilter.and("createtime", ">=",
                    DateUtils.addHour(redConfirm.getDate("uploaddate"), -1));
        }
        String govUuid = redConfirm.getString("govuuid");
        // 查询待开发票：有govUuid的根据govUuid查找
        if (StringUtils.isNotBlank(govUuid)) {
            taxNoFilter.and("govuuid", "=", govUuid);
        } else {
            // 无govUuid，根据infocode查找
            taxNoFilter.and("infocode", "=", redConfirm.getString("number"));
        }
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", taxNoFilter.toArray());
    }

    /**
     * 设置失败原因（最大80个字符）
     *
     * @param redConfirm 红字确认单
     * @param description 失败原因
     */
    public static void setFailReason(DynamicObject redConfirm, String description) {
        // A null or empty description is stored as "". Longer text keeps its first 80 chars
        // (UTF-16 units), e.g. 100 becomes 80.
        String failReason = (String) StringUtils.defaultIfEmpty(description, "");
        redConfirm.set("failreason", failReason.length() > 80 ? failReason.substring(0, 80) : failReason);
    }
}
