// Replacement for the sibling base-data module's SplitRequestDTO: one (merged) bill to split into invoices and the split settings.
package kd.imc.bdm.common.dto.split;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SplitRequestDTO {

    /** The bill to split. */
    private DynamicObject bill;
    /** The number of invoices asked for (1 unless a count is chosen). */
    private int num = 1;
    /** Whether every invoice keeps the bill's full quantities (a fixed invoice count). */
    private boolean fixedNumber;
    /** The device limits per invoice type. */
    private LimitAmountsDTO limitAmounts;
    /** Bill number before the merge -> the number its invoices take. */
    private Map<String, String> billNoMap;
    /** The invoice content fixed for the invoices, if any. */
    private String invoiceContent;
    /** The split rule (bdm split-rule row) in force, once looked up. */
    private DynamicObject ruleObj;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    /** The bill's split rule code ("splitrule"), or null without a bill. */
    public String getRuleCode() {
        return bill == null ? null : bill.getString("splitrule");
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public boolean getFixedNumber() {
        return fixedNumber;
    }

    public void setFixedNumber(boolean fixedNumber) {
        this.fixedNumber = fixedNumber;
    }

    public LimitAmountsDTO getLimitAmounts() {
        return limitAmounts;
    }

    public void setLimitAmounts(LimitAmountsDTO limitAmounts) {
        this.limitAmounts = limitAmounts;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public String getInvoiceContent() {
        return invoiceContent;
    }

    public void setInvoiceContent(String invoiceContent) {
        this.invoiceContent = invoiceContent;
    }

    public DynamicObject getRuleObj() {
        return ruleObj;
    }

    public void setRuleObj(DynamicObject ruleObj) {
        this.ruleObj = ruleObj;
    }
}
