package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Static checks run on invoice bills before issuing. Each check reports only the first problem it
 * finds.
 */
public class BillValidaterHelper {
    /**
     * 校验非税控发票的购销方信息长度，返回第一个超长字段的错误信息，全部合格时返回 null
     */
    public static String checkDigitalInvoiceBuyerSellerInfo(DynamicObject originBillDynamicObject) {
        // Tax-controlled invoice types skip every length check below and get null, as if they had
        // passed.
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        if (InvoiceType.checkIsTaxInvoice(invoiceType)) {
            return null;
        }
        // The checks run in a fixed order: buyer name, tax number, bank, address, then the same
        // for the seller. Only the first field over its limit is reported, so moving a block
        // changes which error the user sees.
        String billNo = originBillDynamicObject.getString("billno");
        String buyerName = originBillDynamicObject.getString("buyername");
        // Blank or null values are never checked. length() counts UTF-16 chars, so a name of 100
        // Chinese characters passes and one of 101 fails.
        if (StringUtils.isNotBlank(buyerName) && buyerName.length() > 100) {
            String errorMsg = null;
            errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方名称”%2$s发票可开具字符长度应小于等于%3$s。",
                    "BillValidaterHelper_165", "imc-sim-service", new Object[0]), billNo, buyerName, 100);
            return errorMsg;
        }

        String buyerTaxNo = originBillDynamicObject.getString("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
            String errorMsg = null;
            errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方税号”%2$s可开具发票字符长度应小于等于%3$s。",
                    "BillValidaterHelper_166", "imc-sim-service", new Object[0]), billNo, buyerTaxNo, 20);
            return errorMsg;
        }

        String buyerBankAndAccount = originBillDynamicObject.getString("buyerbank");
        if (StringUtils.isNotBlank(buyerBankAndAccount)) {
            // The bank field holds the bank name and the account number together. It is split so
            // each part can be checked against its own limit: 100 for the name and 50 for the
            // account.
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(buyerBankAndAccount);
            String buyerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerBankName) && buyerBankName.length() > 100) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方开户行名称”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_167", "imc-sim-service", new Object[0]), billNo, buyerBankName, 100);
                return errorMsg;
            }

            String buyerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerBankNo) && buyerBankNo.length() > 50) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方银行账号”%2$s可开具发票字节长度应小于等于%3$s。",
                        "BillValidaterHelper_56", "imc-sim-service", new Object[0]), billNo, buyerBankNo, 50);
                return errorMsg;
            }
        }

        String buyerAddressAndTel = originBillDynamicObject.getString("buyeraddr");
        if (StringUtils.isNotBlank(buyerAddressAndTel)) {
            // The address field holds the address and the phone number together. After splitting,
            // the address may be up to 100 chars and the phone up to 20.
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(buyerAddressAndTel);
            String buyerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerAddress) && buyerAddress.length() > 100) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方地址”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_168", "imc-sim-service", new Object[0]), billNo, buyerAddress, 100);
                return errorMsg;
            }

            String buyerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerTel) && buyerTel.length() > 20) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方地址电话”%2$s可开具发票字节长度应小于等于%3$s。",
                        "BillValidaterHelper_60", "imc-sim-service", new Object[0]), billNo, buyerTel, 20);
                return errorMsg;
            }
        }

        String sellerName = originBillDynamicObject.getString("salername");
        if (StringUtils.isNotBlank(sellerName) && sellerName.length() > 100) {
            String errorMsg = null;
            errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方名称”%2$s可开具发票字符长度应小于等于%3$s。",
                    "BillValidaterHelper_169", "imc-sim-service", new Object[0]), billNo, sellerName, 100);
            return errorMsg;
        }

        String sellerTaxNo = originBillDynamicObject.getString("salertaxno");
        if (StringUtils.isNotBlank(sellerTaxNo) && sellerTaxNo.length() > 20) {
            String errorMsg = null;
            errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方税号”%2$s可开具发票字符长度应小于等于%3$s。",
                    "BillValidaterHelper_170", "imc-sim-service", new Object[0]), billNo, sellerTaxNo, 20);
            return errorMsg;
        }

        String sellerBankAndAccount = originBillDynamicObject.getString("salerbank");
        if (StringUtils.isNotBlank(sellerBankAndAccount)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(sellerBankAndAccount);
            String sellerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerBankName) && sellerBankName.length() > 100) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方开户行名称”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_171", "imc-sim-service", new Object[0]), billNo, sellerBankName, 100);
                return errorMsg;
            }

            String sellerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerBankNo) && sellerBankNo.length() > 50) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方银行账号”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_172", "imc-sim-service", new Object[0]), billNo, sellerBankNo, 50);
                return errorMsg;
            }
        }

        String sellerAddressAndTel = originBillDynamicObject.getString("saleraddr");
        if (StringUtils.isNotBlank(sellerAddressAndTel)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(sellerAddressAndTel);
            String sellerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerAddress) && sellerAddress.length() > 100) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方地址”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_173", "imc-sim-service", new Object[0]), billNo, sellerAddress, 100);
                return errorMsg;
            }

            String sellerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerTel) && sellerTel.length() > 20) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方地址电话”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_174", "imc-sim-service", new Object[0]), billNo, sellerTel, 20);
                return errorMsg;
            }
        }
        return null;
    }

    /**
     * If any argument is null, nothing is recorded and the method returns without an error.
     * Callers must not rely on this to block an operation.
     */
    public static void addErrMessage(ExtendedDataEntity dataEntity, String errMsg, String title, OperationResult operationResult) {
        if (dataEntity == null || errMsg == null || title == null || operationResult == null) {
            return;
        }
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        ErrorLevel errorLevel = ErrorLevel.Error;
        // Every entry is added at Error level with the same code, "errorcode_001". The pk, entity
        // index and row index let the result point back to the failing row.
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex,
                dataEntity.getRowIndex(), "errorcode_001", title, errMsg, errorLevel);
        /* 添加到错误集 */
        operationResult.addErrorInfo(errInfo);
    }

    /**
     * 校验“代办退税”字段
     */
    private static ApiResult checkAgencyTaxRefundFlag(BillVo bill) {
        // Only the exact value "1" turns on the check. Any other value, including null or empty,
        // goes to the else branch.
        if (!StringUtils.isEmpty(bill.getAgencyTaxRefundFlag()) && "1".equals(bill.getAgencyTaxRefundFlag())) {
            // The flag is accepted only on a fully-digital special invoice, or on a paper special
            // invoice that isElePaper marks as electronic-paper.
            if (!InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType())
                    &&
                    !(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType()) && AllEleAuthHelper.isElePaper(bill.getIsElePaper()))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s开具的发票类型不适用“代办退税专用”标记。", "BillValidaterHelper_197", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }
        } else {
            // This changes the bill in place. Callers will see "0" in place of any value other
            // than "1" once this check has run.
            bill.setAgencyTaxRefundFlag("0");
        }
        // Null means the check passed.
        return null;
    }
}
