// Replacement for the base-data module's remark templates of red and difference-taxation invoices.
package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.InvoiceUtils;

public class RemarkTemplateHelper {
    /** The remark a red tax-device invoice carries for its blue invoice. */
    public static final String RED_TEMPLATE = "对应正数发票代码:%s号码:%s";
    /** The remark a red all-electronic invoice carries for its blue invoice and red-confirm bill. */
    public static final String RED_ALL_E_TEMPLATE = "被红冲蓝字数电发票号码：%s 红字发票信息确认单编号：%s";
    /** The remark a difference-taxation invoice of a tax device carries for its deduction. */
    public static final String DEDUCTION_TEMPLATE = "差额征税：%s。";
    /** The taxing type of difference taxation on tax devices. */
    public static final int TAXED_TYPE_DEDUCTION = 2;

    /** "对应正数发票代码:<code>号码:<number>". */
    public static String getRedInvoiceRemarkTemplate(String invoiceCode, String invoiceNo) {
        return String.format(RED_TEMPLATE, nz(invoiceCode), nz(invoiceNo));
    }

    /** The deduction remark, a line break and the red remark of the blue invoice. */
    public static String getRedInvoiceWithDeductionRemarkTemplate(BigDecimal deduction, String invoiceCode, String invoiceNo) {
        return deductionRemark(deduction) + System.lineSeparator() + getRedInvoiceRemarkTemplate(invoiceCode, invoiceNo);
    }

    /** "被红冲蓝字数电发票号码：<blue number> 红字发票信息确认单编号：<bill number>". */
    public static String generateRedAllEleRemark(String redConfirmBillNo, String blueInvoiceNo) {
        return String.format(RED_ALL_E_TEMPLATE, nz(blueInvoiceNo), nz(redConfirmBillNo));
    }

    /**
     * The template part of a tax-device invoice's remark followed by the remark: for difference taxation
     * (taxedType 2) with a deduction "差额征税：<deduction>。" (the deduction with the sign of the total,
     * two places), for a red invoice (issueType "1") with a blue number the red remark; each part ends
     * with a line break.
     */
    public static String generateRemark(String remark, String issueType, int taxedType, BigDecimal totalAmount,
            BigDecimal deduction, String originalCode, String originalNo) {
        StringBuilder text = new StringBuilder();
        if (taxedType == TAXED_TYPE_DEDUCTION && deduction != null && deduction.signum() != 0) {
            BigDecimal signed = totalAmount != null && totalAmount.signum() < 0 ? deduction.abs().negate() : deduction.abs();
            text.append(deductionRemark(signed)).append(System.lineSeparator());
        }
        if ("1".equals(issueType) && originalNo != null && !originalNo.trim().isEmpty()) {
            text.append(getRedInvoiceRemarkTemplate(originalCode, originalNo)).append(System.lineSeparator());
        }
        return text.append(nz(remark)).toString();
    }

    /**
     * The remark of an invoice made from a red bill: a red all-electronic invoice on a red-confirm bill
     * ("infocode") gets the all-electronic red remark, any other red invoice with a blue number the
     * template part of generateRemark (difference taxation when "taxedtype" is "2"); the invoice's own
     * remark follows, and a remark already holding the template is left as it is.
     */
    public static String generateRemark(DynamicObject invoice) {
        String remark = invoice.getString("remark");
        String originalNo = invoice.getString("originalinvoiceno");
        String template;
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            String infoCode = invoice.getString("infocode");
            if (infoCode.trim().isEmpty() && originalNo.trim().isEmpty()) {
                return remark;
            }
            template = generateRedAllEleRemark(infoCode, originalNo);
        } else {
            int taxedType = "2".equals(invoice.getString("taxedtype")) ? TAXED_TYPE_DEDUCTION : 0;
            template = generateRemark("", "1", taxedType, invoice.getBigDecimal("totalamount"),
                    invoice.getBigDecimal("deduction"), invoice.getString("originalinvoicecode"), originalNo);
            if (template.isEmpty()) {
                return remark;
            }
        }
        String firstLine = template.split(System.lineSeparator())[0];
        if (remark.contains(firstLine)) {
            return remark;
        }
        return remark.isEmpty() ? template.trim() : template + (template.endsWith(System.lineSeparator()) ? "" : " ") + remark;
    }

    private static String deductionRemark(BigDecimal deduction) {
        BigDecimal value = deduction == null ? BigDecimal.ZERO : deduction.setScale(2, RoundingMode.HALF_UP);
        return String.format(DEDUCTION_TEMPLATE, value.toPlainString());
    }

    private static String nz(String text) {
        return text == null ? "" : text;
    }
}
