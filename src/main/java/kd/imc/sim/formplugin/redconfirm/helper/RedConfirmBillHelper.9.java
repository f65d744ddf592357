package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillHelper {

    public static String redConfirmCreateWaitInvoiceLockKey(DynamicObject redConfirmBill) {
        String taxNo = redConfirmBill.getString("salertaxno");
        // 采购类别
        if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))) {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        // The key is the tax number, bill number and a fixed suffix joined with no separator.
        // Purchase-type bills use the buyer's tax number and all others use the seller's.
        return taxNo + redConfirmBill.getString("number") + "createWaitInvoiceAndFillInfo";
    }

    /**
     * 将原机动车发票的信息复制到红字确认单并返回
     *
     * @param vehicleInvoice 原发票
     * @param account 开票提交账号
     */
    public static DynamicObject formatRedConfirmFromVehicle(String orderNo, String redReason, DynamicObject vehicleInvoice, String account) {

        // 原发票
        if (vehicleInvoice == null) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("\u201c\u539f\u53d1\u7968\u201d\u4e0d\u5b58\u5728\u3002",
                    "RedConfirmBillHelper_4", "imc-sim-service", new Object[0]));
        }

        // 只有正常的发票才能提交红字单据
        if (!InvoiceStatus.isNormalInvIncludePartRed(vehicleInvoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("\u53d1\u7968\u72b6\u6001\u4e3a\u201c\u6b63\u5e38\u201d\u624d\u80fd\u63d0\u4ea4\u7ea2\u5b57\u786e\u8ba4\u5355\u3002",
                    "RedConfirmBillHelper_5", "imc-sim-service", new Object[0]));
        }

        // 发票金额小于等于0的不能申请
        if (vehicleInvoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("\u53d1\u7968\u91d1\u989d\u5c0f\u4e8e\u7b49\u4e8e0\uff0c\u4e0d\u80fd\u7533\u8bf7\u7ea2\u5b57\u786e\u8ba4\u5355\u3002",
                    "RedConfirmBillHelper_6", "imc-sim-service", new Object[0]));
        }

        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Every field of the original invoice is copied first, so each set below overrides a
        // copied value. Moving these sets above the copy would let the copy overwrite them.
        DynamicObjectUtil.copyDynamicObject(vehicleInvoice, redConfirm);
        // 清空一些必要的信息
        redConfirm.set("remark", null);
        redConfirm.set("issuetime", null);
        // A blank account is stored as an empty string, never null.
        if (StringUtils.isNotBlank(account)) {
            redConfirm.set("account", account);
        } else {
            redConfirm.set("account", "");
        }
        redConfirm.set("org", vehicleInvoice.get("orgid"));
        // 使用组织和创建组织用发票开票组织
        redConfirm.set("useorg", vehicleInvoice.get("orgid"));
        redConfirm.set("createorg", vehicleInvoice.get("orgid"));
        // 单据控制策略
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());

        // The original number and code are recorded here, before the invoice number is cleared
        // below.
        redConfirm.set("originalinvoiceno", vehicleInvoice.get("invoiceno"));
        redConfirm.set("originalinvoicecode", vehicleInvoice.get("invoicecode"));
        String originalInvoiceType = vehicleInvoice.getString("invoicetype");
        // 设置是否电子纸质标识
        redConfirm.set("iselepaper", "0");
        redConfirm.set("originaletaxinvoiceno", vehicleInvoice.get("alletaxinvoiceno"));

        // 发票号置空
        redConfirm.set("invoiceno", "");

        redConfirm.set("originalissuetime", vehicleInvoice.get("issuetime"));

        redConfirm.set("originalinvoicetype", originalInvoiceType);

        redConfirm.set("originalinvoiceamount", vehicleInvoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", vehicleInvoice.get("totaltax"));
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));

        // When orderNo is empty, whatever order number the copy brought over is kept.
        if (StringUtils.isNotEmpty(orderNo)) {
            redConfirm.set("orderno", orderNo);
        }

        // 默认为普通
        redConfirm.set("specialtype", "00");
        redConfirm.set("systemsource",vehicleInvoice.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        // The incoming reason is mapped through the enum. If the mapping gives a blank value, the
        // reason falls back to INVOICE_ERR.
        redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason);
        redConfirm.set("redreason", redReason);
        if (StringUtils.isBlank(redReason)) {
            redConfirm.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        }
        redConfirm.set("source", "4");
        redConfirm.set("returnstatus", "2");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("buyerproperty",vehicleInvoice.getString("buyerproperty"));

        // 默认申请人与收票人身份
        redConfirm.set("applicant", "2");
        redConfirm.set("enteridentity", "0");


        redConfirm.set("buyername", vehicleInvoice.getString("buyername"));
        redConfirm.set("buyertaxno", vehicleInvoice.getString("buyertaxno"));

        redConfirm.set("salername", vehicleInvoice.getString("salername"));
        redConfirm.set("salertaxno", vehicleInvoice.getString("salertaxno"));

        redConfirm.set("saleraddr", vehicleInvoice.getString("saleraddress") + " " + vehicleInvoice.getString("salerphone"));
        redConfirm.set("salerbank", vehicleInvoice.getString("salerbankname") + " " + vehicleInvoice.getString("saleraccount"));
        // For used-car invoices, issue way "1" switches the applicant and entry identity. Nature
        // "07" replaces the seller with the issuer's name, tax number, address and bank details.
        if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getString("invoicetype"))) {
            redConfirm.set("buyerproperty", vehicleInvoice.getString("buyerproperty"));
            if ("1".equals(vehicleInvoice.getString("issueway"))) {
                redConfirm.set("applicant", "1");
                redConfirm.set("enteridentity", "1");
            }
            if ("07".equals(vehicleInvoice.getString("usedcarenterprisenature"))) {
                redConfirm.set("salername", vehicleInvoice.getString("issuename"));
                redConfirm.set("salertaxno", vehicleInvoice.getString("issuetaxno"));
                redConfirm.set("saleraddr", vehicleInvoice.getString("issueaddress") + " " + vehicleInvoice.getString("issuephone"));
                redConfirm.set("salerbank", vehicleInvoice.getString("issuebankname") + " " + vehicleInvoice.getString("issuebankaccount"));
            }
        }

        redConfirm.set("drawer", vehicleInvoice.getString("drawer"));
        redConfirm.set("payee", vehicleInvoice.getString("payee"));
        redConfirm.set("reviewer", vehicleInvoice.getString("reviewer"));
        redConfirm.set("buyeremail", vehicleInvoice.get("buyeremail"));
        redConfirm.set("buyerphone", vehicleInvoice.get("recipientphone"));

        String invoiceType = vehicleInvoice.getString("invoicetype");
        if (InvoiceUtils.isVehicleInvoice(vehicleInvoice.getString("invoicetype"))) {
            invoiceType = InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode();
        }
        if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getString("invoicetype"))) {
            invoiceType = InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode();
        }
        redConfirm.set("invoicetype", invoiceType);
        redConfirm.set("hsbz", "0");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));

        // The copy may bring over item lines, so they are cleared and exactly one line is built
        // from the invoice header.
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        items.clear();
        String goodsCode = vehicleInvoice.getString("goodscode");
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        // An unknown goods code aborts with KDBizException before any item line is added.
        if (null == taxClassCode) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\uff1a%s\u7684\u7a0e\u6536\u5206\u7c7b\u7f16\u7801\u3002", "AllEleIssueInvoiceImpl_15", "imc-sim-common", new Object[0]),
                    goodsCode));
        }
        String simpleName = taxClassCode.getString("simplename");
        // With simple name "A" and vehicle type "B" the goods name is "*A*B".
        String goodsName = "*" + simpleName + "*" + vehicleInvoice.getString("vehicletype");
        DynamicObject item = items.addNew();
        item.set("originseq", "1");
        item.set("goodsname", goodsName);// "*税收分类简称*" + 车辆类型
        item.set("specification", vehicleInvoice.getString("vehicleidcode"));// 车辆识别代号（车架号）
        // Red lines carry negative amount, tax and tax-inclusive amount, with quantity -1 and
        // positive unit prices, so quantity times unit price gives the line amount; an invoice
        // amount of 100000 becomes amount -100000, num -1, unitprice 100000.
        item.set("amount", vehicleInvoice.getBigDecimal("invoiceamount").negate());
        item.set("tax", vehicleInvoice.getBigDecimal("totaltax").negate());
        item.set("taxamount", vehicleInvoice.getBigDecimal("totalamount").negate());
        // new BigDecimal throws NumberFormatException when the tax rate string is null or not
        // numeric.
        item.set("taxrate", new BigDecimal(vehicleInvoice.getString("taxrate")));
        item.set("goodscode", vehicleInvoice.getString("goodscode"));
        item.set("rowtype", "0");// 商品项性质
        item.set("num", new BigDecimal("1").negate());
        item.set("unitprice", vehicleInvoice.getBigDecimal("invoiceamount"));
        item.set("taxunitprice", vehicleInvoice.getBigDecimal("totalamount"));
        // The header totals are negated to match the single red line.
        redConfirm.set("invoiceamount", vehicleInvoice.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", vehicleInvoice.getBigDecimal("totaltax").negate());
        redConfirm.set("totalamount", vehicleInvoice.getBigDecimal("totalamount").negate());
        return redConfirm;
    }

    public static void setBuyerAndSalerInfo(DynamicObject redConfirm, DynamicObject invoice) {
        // A null invoice leaves redConfirm unchanged.
        if (null == invoice) {
            return;
        }
        redConfirm.set("buyertaxno", invoice.getString("buyertaxno"));
        redConfirm.set("buyername", invoice.getString("buyername"));

        redConfirm.set("salertaxno", invoice.getString("salertaxno"));
        redConfirm.set("salername", invoice.getString("salername"));

        String bueyerAddr = invoice.getString("buyeraddr");
        String bueryTel = invoice.getString("buyertelno");
        String buyerBank = invoice.getString("buyerbank");
        String buyerAccount = invoice.getString("buyerbankacc");

        String sellerAddr = invoice.getString("saleraddr");
        String sellerTel = invoice.getString("salertelno");
        String sellerBank = invoice.getString("salerbank");
        String sellerAccount = invoice.getString("salerbankacc");

        // A null telephone or account number adds nothing. Address and telephone, and bank and
        // account, are joined with no separator.
        redConfirm.set("buyeraddr", bueyerAddr + (null == bueryTel ? "" : bueryTel));
        redConfirm.set("buyerbank", buyerBank + (null == buyerAccount ? "" : buyerAccount));

        redConfirm.set("saleraddr", sellerAddr + (null == sellerTel ? "" : sellerTel));
        redConfirm.set("salerbank", sellerBank + (null == sellerAccount ? "" : sellerAccount));
    }

    /**
     * 判断当前组织是否为第三方组织
     */
    public static boolean checkOrgIsThirdParty(Object orgId) {
        // This is true only when both the base info and the enterprise info records exist and the
        // mark is "9". A missing record gives false.
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "",
                new QFilter("org", "=", orgId).toArray());
        if (enterprise != null) {
            DynamicObject tobaccoEp = BusinessDataServiceHelper.loadSingle("bdm_enterprise_info",
                    "tobaccomark", new QFilter("epinfo", "=", enterprise.getPkValue()).toArray());
            if (tobaccoEp != null) {
                return "9".equals(tobaccoEp.getString("tobaccomark"));
            }
        }
        return false;
    }

    /**
     * 判断发票是否为第三方发票
     */
    public static boolean checkIsThirdPartyInvoice(Object orgId, String salerTaxNo, String buyerTaxNo) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number",
                new QFilter("org", "=", orgId).toArray());
        if (enterprise != null) {
            String taxNo = enterprise.getString("number");
            // This is true only when the organization's tax number is non-blank and matches
            // neither the seller nor the buyer. An organization with no base info gives false.
            return StringUtils.isNotBlank(taxNo) && !taxNo.equals(salerTaxNo) && !taxNo.equals(buyerTaxNo);
        }
        return false;
    }


    /**
     * 保存红字确认单上传后的异步查询任务
     *
     * @param redBill 单据
     * @param res     返回
     * @return 保存的异步任务单据
     */
    public static DynamicObject saveAsyncObj(DynamicObject redBill, AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> res) {
        // res.getData() must be non-null. The batch number is set on redBill, but this method does
        // not save redBill, so the caller must persist it.
        AllEleRedConfirmBillUploadResponseDTO data = res.getData();
        redBill.set("uploadbatchno", data.getBatchNo());
        // 保存异步任务实体
        DynamicObject async = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
        // The async task refers back to the bill by its id, stored as a string.
        async.set("orderno", String.valueOf(redBill.getLong("id")));
        async.set("salertaxno", redBill.getString("salertaxno"));
        async.set("invoicetype", redBill.getString("invoicetype"));
        async.set("createdate", new Date());
        // The upload batch number is the key used for the later query of the upload result.
        async.set("govorderno", res.getData().getBatchNo());
        async.set("issuechannel", "leqi_redconfirm_query");
        // The query counter starts at 0 for a new task.
        async.set("querycount", 0);
        // 保存单据
        async = (DynamicObject) ImcSaveServiceHelper.save(async);
        // The task is returned as a fresh load by primary key, not the object returned by save.
        return BusinessDataServiceHelper.loadSingle(async.getPkValue(), "sim_async_issue_invoice");
    }

}
