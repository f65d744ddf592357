package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Validates the buyer and seller fields of a bill before it is pushed or invoiced. Each method
 * stops at the first rule broken and returns that failure, so the order of the checks decides
 * which message the caller sees.
 */
public class BillValidaterHelper {

    /**
     * Checks the buyer name, bank account, address and phone, and buyer property. A blank bank
     * account or address only fails for paper or electronic special invoices where buyerProperty
     * is 0, and only when invoicing or when autoInvoice is 1.
     */
    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum validType) {
        String invoiceType = bill.getInvoiceType();
        // A blank buyer name fails only for automatic invoicing (autoInvoice 1) and only when
        // billSource is not "5"; in every other case it is allowed through.
        if (StringUtils.isBlank(bill.getBuyerName())
                && !"5".equals(bill.getBillSource())
                && bill.getAutoInvoice() == 1) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("请填写单据编号%s的“购方名称”。", "BillValidaterHelper_50", "imc-sim-service"), bill.getBillNo()));
        }
        if (!GBKUtils.checkValidGbk(bill.getBuyerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s“购方名称”%2$s请填写GBK编码字符。", "BillValidaterHelper_51", "imc-sim-service"), bill.getBillNo(), bill.getBuyerName()));
        }
        // The 100-byte limit is on the GBK length, and it only applies to types that
        // checkIsTaxInvoice accepts.
        if (InvoiceType.checkIsTaxInvoice(invoiceType)
                && (GBKUtils.getGBKLength(bill.getBuyerName()) > 100)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%1$s“购方名称”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_52", "imc-sim-service"), bill.getBillNo(),
                            bill.getBuyerName(), 100));
        }
        int buyerProperty = bill.getBuyerProperty();
        if (StringUtils.isNotBlank(bill.getBuyerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“购方银行账号”%2$s，请填写GBK编码字符。", "BillValidaterHelper_55", "imc-sim-service"), bill.getBillNo(),
                                bill.getBuyerBankAndAccount()));
            }
            // All-electronic types count String.length() characters with a limit of 150, not GBK
            // bytes. Other tax types count GBK bytes with a limit of 100.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (String.valueOf(bill.getBuyerBankAndAccount()).length() > 150) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s“购方银行账号”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_56", "imc-sim-service"),
                                    bill.getBillNo(), bill.getBuyerBankAndAccount(), 150));
                }
            } else if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getBuyerBankAndAccount()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“购方银行账号”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_57", "imc-sim-service"),
                                bill.getBillNo(), bill.getBuyerBankAndAccount(), 100));
            }
        } else if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) && buyerProperty == 0
                && ((InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s开具专用发票“购方银行账号”不能为空。", "BillValidaterHelper_58", "imc-sim-service"), bill.getBillNo()));
        }
        if (StringUtils.isNotBlank(bill.getBuyerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“购方地址电话”%2$s请填写GBK编码字符。", "BillValidaterHelper_59", "imc-sim-service"), bill.getBillNo(),
                                bill.getBuyerAddressAndTel()));
            }
            // Same split as the bank account, but the all-electronic limit here is 120 characters.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (String.valueOf(bill.getBuyerAddressAndTel()).length() > 120) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s“购方地址电话”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_60", "imc-sim-service"),
                                    bill.getBillNo(), bill.getBuyerAddressAndTel(), 120));
                }
            } else if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getBuyerAddressAndTel()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“购方地址电话”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_61", "imc-sim-service"),
                                bill.getBillNo(), bill.getBuyerAddressAndTel(), 100));
            }

        } else if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) && buyerProperty == 0
                && ((InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s开具专用发票“购方地址电话”不能为空。", "BillValidaterHelper_62", "imc-sim-service"), bill.getBillNo()));
        }

        // Comparing the string "1" with buyerProperty + "" has the same effect as buyerProperty ==
        // 1. Special and all-electronic special invoices are rejected for that property value.
        if ((InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType))
                && ("1".equals(buyerProperty + ""))) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]专用发票请选择企业类型。", "BillValidaterHelper_193", "imc-sim-service"), bill.getBillNo()));
        }

        return ResponseVo.success("");
    }

    /**
     * Checks the seller fields. With ValidTypeEnum.BILL it also changes the bill: the name,
     * address/phone and bank account may be filled in from seller and sellerInvoiceSetting before
     * they are checked. Either of those may be null.
     */
    public static ApiResult validBillSeller(BillVo bill, DynamicObject seller,
                                            DynamicObject sellerInvoiceSetting, ValidTypeEnum validType) {
        String invoiceType = bill.getInvoiceType();
        // 销方纳税人识别号
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s“销方纳税人识别号”不能为空。", "BillValidaterHelper_63", "imc-sim-service"), bill.getBillNo()));
        }
        // The seller record's non-blank name replaces any name already on the bill. This step
        // comes before the GBK and length checks, so the copied name is what gets checked.
        if (validType == ValidTypeEnum.BILL) {
            // 录入单据时销方名称
            if (null != seller && StringUtils.isNotBlank(seller.getString("name"))) {
                bill.setSellerName(seller.getString("name"));
            }
        }
        // 处理销方名称
        if (StringUtils.isNotBlank(bill.getSellerName())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerName())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方名称”%2$s请填写GBK编码字符。", "BillValidaterHelper_64", "imc-sim-service"), bill.getBillNo(),
                                bill.getSellerName()));
            }
            if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getSellerName()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“销方名称”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_65", "imc-sim-service"), bill.getBillNo(),
                                bill.getSellerName(), 100));
            }
        } else {
            // 如果是开票单据，销方名称不能为空
            if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方名称”不能为空。", "BillValidaterHelper_66", "imc-sim-service"), bill.getBillNo()));
            }
        }

        // 录入单据时赋值地址电话
        if (validType == ValidTypeEnum.BILL
                && StringUtils.isBlank(bill.getSellerAddressAndTel())
                && null != sellerInvoiceSetting
        ) {
            // Filled only when the bill's value is blank. A blank setting is stored as "", so the
            // field stays blank and the later empty-value rules still apply.
            bill.setSellerAddressAndTel(StringUtils.isBlank(sellerInvoiceSetting.getString("invoiceaddr")) ? "" : sellerInvoiceSetting.getString("invoiceaddr"));
        }

        // 录入单据时赋值银行账号
        if (validType == ValidTypeEnum.BILL
                && StringUtils.isBlank(bill.getSellerBankAndAccount()) && null != sellerInvoiceSetting) {
            // Filled the same way as address/phone, and also ahead of its validation.
            bill.setSellerBankAndAccount(StringUtils.isBlank(sellerInvoiceSetting.getString("openuserbank")) ? "" : sellerInvoiceSetting.getString("openuserbank"));
        }
        // 销方银行账号
        if (StringUtils.isNotBlank(bill.getSellerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方银行账号”%2$s请填写GBK编码字符。", "BillValidaterHelper_67", "imc-sim-service"), bill.getBillNo(),
                                bill.getSellerBankAndAccount()));
            }
            // Unlike the buyer fields, the seller fields have no all-electronic branch. Every tax
            // type uses the 100-byte GBK limit.
            if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getSellerBankAndAccount()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“销方银行账号”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_68", "imc-sim-service"),
                                bill.getBillNo(), bill.getSellerBankAndAccount(), 100));
            }
        } else {
            // A blank seller bank account fails only when autoInvoice is 1; validType INVOICE
            // alone does not trigger it. All-electronic invoices on the channel that isLqptChannel
            // accepts are exempt.
            if (bill.getAutoInvoice() == 1 && !(InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId()))) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方名称银行账号”不能为空。", "BillValidaterHelper_69", "imc-sim-service"), bill.getBillNo()));
            }
        }
        if (StringUtils.isNotBlank(bill.getSellerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方地址电话”%2$s请填写GBK编码字符。", "BillValidaterHelper_70", "imc-sim-service"), bill.getBillNo(),
                                bill.getSellerAddressAndTel()));
            }
            if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getSellerAddressAndTel()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“销方地址电话”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_71", "imc-sim-service"),
                                bill.getBillNo(), bill.getSellerAddressAndTel(), 100));
            }
        } else {
            // Unlike the bank account rule, a blank address/phone also fails when validType is
            // INVOICE. The same all-electronic channel exemption applies.
            if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
                    && !(InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId()))) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方地址电话”不能为空。", "BillValidaterHelper_72", "imc-sim-service"), bill.getBillNo()));
            }
        }

        return ResponseVo.success("");
    }

}
