// Replacement for the base-data module's invoice utilities: type families, length settings and card nations.
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;

public class InvoiceUtils {
    /** Card type of the mainland resident identity card. */
    public static final String CARD_RESIDENT_ID = "201";
    /** Card type of the Hong Kong and Macao residents' mainland travel permit. */
    public static final String CARD_HK_MACAO_PERMIT = "210";
    /** Card type of the Taiwan residents' mainland travel permit. */
    public static final String CARD_TAIWAN_PERMIT = "213";

    /** Whether the type is an all-electronic ("xdp") type. */
    public static boolean isAllEInvoice(String invoiceType) {
        return invoiceType != null && invoiceType.contains("xdp");
    }

    /** Whether the type is a tax-device special invoice (paper or electronic). */
    public static boolean isSpecialInvoice(String invoiceType) {
        return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is a tax-device normal invoice (paper or electronic; the volume type is not). */
    public static boolean isNormalInvoice(String invoiceType) {
        return InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is a tax-device electronic invoice (normal or special). */
    public static boolean isEtcInvoice(String invoiceType) {
        return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType);
    }

    /** The type codes of all special invoices. */
    public static List<String> getSpecialInvoiceType() {
        return Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ALL_E_SPECIAL.getTypeCode());
    }

    /**
     * Whether a discount row must follow a normal row: on unless the setting
     * "invoice_item/normal_row_check" is "0".
     */
    public static boolean normalRowCheck() {
        return !"0".equals(ImcConfigUtil.getValue("invoice_item", "normal_row_check"));
    }

    /** Whether the organisation's issuing setting cuts an over-long remark ("remarktolong" is TO_LONG_SPLIT). */
    public static boolean isCutRemark(Long orgId) {
        return isSplit(orgId, "remarktolong");
    }

    /** Whether the organisation's issuing setting cuts an over-long specification. */
    public static boolean isCutSpecification(Long orgId) {
        return isSplit(orgId, "specificationtolong");
    }

    private static boolean isSplit(Long orgId, String field) {
        DynamicObject setting = IssueInvSettingHelper.getIssueInvSetting(orgId);
        return BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(setting.getString(field));
    }

    /** The first maxLength characters of the remark. */
    public static String cutRemarkChar(String remark, int maxLength) {
        return cutChar(remark, maxLength);
    }

    /** The first maxLength characters of the specification. */
    public static String cutSpecificationChar(String specification, int maxLength) {
        return cutChar(specification, maxLength);
    }

    private static String cutChar(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    /**
     * The nation (bd_country row) the card shows: the resident identity card gives "CN", the Hong Kong
     * and Macao permit "HK" or "MO" by its first letter, the Taiwan permit "TW"; other cards, or a
     * country not in the store, give null.
     */
    public static DynamicObject getNation(String cardType, String cardNo) {
        String number = null;
        if (CARD_RESIDENT_ID.equals(cardType)) {
            number = "CN";
        } else if (CARD_HK_MACAO_PERMIT.equals(cardType) && cardNo != null && !cardNo.isEmpty()) {
            char first = Character.toUpperCase(cardNo.charAt(0));
            number = first == 'H' ? "HK" : first == 'M' ? "MO" : null;
        } else if (CARD_TAIWAN_PERMIT.equals(cardType)) {
            number = "TW";
        }
        if (number == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bd_country", "id,number,name",
                new QFilter("number", "=", number).toArray());
    }
}
