/*
 * Builds unsaved sim_original_bill objects for the reverse workbench. createReverseBill copies an
 * original bill's header, overlays header fields taken from its invoice, and rebuilds the item
 * entry from the invoice items, negated for red-flush. createReIssueBill rebuilds a bill from the
 * reverse bill's JSON and negates it back for red-flush. Both assign fresh global ids and suffixed
 * bill numbers through createBillNo, clear issue and match state with resetProcessState, and
 * recompute item and header amounts through setItemAmount and setBillAmount. The shown code never
 * saves the objects it returns.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 逆向工作台：生成冲销单（红冲单、作废单）与重开单。
 * 单据来源类型 billsourcetype：B 红冲单，C 作废单，D 重开单
 */
public class WorkbenchReverseHelper {

    /**
     * 红冲单
     */
    public static final String SOURCE_TYPE_RED = "B";

    /**
     * 作废单
     */
    public static final String SOURCE_TYPE_INVALID = "C";

    /**
     * 重开单
     */
    public static final String SOURCE_TYPE_REISSUE = "D";

    /**
     * Key of the item entry, used both to rebuild the rows and to count them in setBillAmount.
     */
    private static final String ITEM_ENTRY = "sim_original_bill_item";

    /**
     * 发票明细复制到单据明细的字段（发票上有的才复制）
     */
    private static final String[] INVOICE_ITEM_FIELDS = {"goodsname", "specification", "unit", "unitprice", "taxunitprice",
            "taxrate", "goodscode", "rowtype", "zzstsgl", "yhzcbs", "lslbs", "goodsid"};

    /**
     * 发票购方信息复制到单据表头的字段（发票上有的才复制）
     */
    private static final String[] INVOICE_HEAD_FIELDS = {"invoicetype", "buyername", "buyertaxno", "buyeraddr", "buyerbank",
            "buyeremail", "buyerphone", "buyerproperty", "salername", "salertaxno", "saleraddr", "salerbank", "hsbz",
            "specialtype", "iselepaper"};

    private WorkbenchReverseHelper() {
    }

    /**
     * 根据原始单据和其开具的发票生成冲销单（未保存）。
     * 红冲（bill_red、bill_red_reopen）：按发票明细生成负数的红冲单，关联原蓝票代码号码及明细；
     * 作废（bill_invalid、bill_invalid_reopen）：按发票明细生成与发票金额相同的作废单。
     *
     * @param bill 原始单据
     * @param invoice 原始单据开具的发票
     * @param operateKey 操作
     * @return 冲销单
     */
    public static DynamicObject createReverseBill(DynamicObject bill, DynamicObject invoice, String operateKey) {
        // Only these two operation keys select red-flush. Any other key, including null, is
        // treated as invalidation, which gives source type C and keeps amounts positive.
        boolean isRedFlush = "bill_red".equals(operateKey) || "bill_red_reopen".equals(operateKey);
        DynamicObject reverseBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // The header is copied first and the invoice fields are applied afterwards, so for any
        // field the invoice has, the invoice value replaces the bill's value.
        DynamicObjectUtil.copyDynamicObjectWithOutItems(bill, reverseBill);
        for (String field : INVOICE_HEAD_FIELDS) {
            if (invoice.containsProperty(field)) {
                reverseBill.set(field, invoice.get(field));
            }
        }
        // A fresh id is set after the copy so the reverse bill never keeps the original bill's id.
        long id = DBServiceHelper.genGlobalLongId();
        reverseBill.set("id", id);
        String sourceType = isRedFlush ? SOURCE_TYPE_RED : SOURCE_TYPE_INVALID;
        reverseBill.set("billno", createBillNo(bill.getString("billno"), sourceType));
        reverseBill.set("billsourcetype", sourceType);
        reverseBill.set("blueinvoicecode", invoice.getString("invoicecode"));
        reverseBill.set("blueinvoiceno", invoice.getString("invoiceno"));
        reverseBill.set("originalissuetime", invoice.get("issuetime"));
        // Only a blank red reason gets the default; a non-blank reason already on the copy is
        // kept.
        if (isRedFlush && StringUtils.isBlank(reverseBill.getString("redreason"))) {
            reverseBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        }
        // Runs after the copy so that issued amounts, confirmation and match status copied from
        // the original do not carry onto the new bill.
        resetProcessState(reverseBill);

        // An hsbz of 1 makes setItemAmount store the remaining amount including tax; any other
        // value stores it without tax.
        boolean isTax = "1".equals(reverseBill.getString("hsbz"));
        BigDecimal sign = isRedFlush ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection items = reverseBill.getDynamicObjectCollection(ITEM_ENTRY);
        // Any rows that came with the copy are dropped, so each new row maps to exactly one
        // invoice row.
        items.clear();
        int seq = 1;
        for (DynamicObject invoiceItem : invoice.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            item.set("id", DBServiceHelper.genGlobalLongId());
            item.set("seq", seq++);
            for (String field : INVOICE_ITEM_FIELDS) {
                if (invoiceItem.containsProperty(field)) {
                    item.set(field, invoiceItem.get(field));
                }
            }
            // Red-flush example: an invoice row with amount 100, tax 13 and num 2 becomes amount
            // -100, tax -13, num -2, and taxamount -113.
            BigDecimal amount = invoiceItem.getBigDecimal("amount").multiply(sign);
            BigDecimal tax = invoiceItem.getBigDecimal("tax").multiply(sign);
            BigDecimal num = invoiceItem.getBigDecimal("num").multiply(sign);
            setItemAmount(item, amount, tax, num, isTax);
            // The row keeps a link to its blue invoice row and keeps that row's seq, because its
            // own seq is renumbered from 1.
            item.set("blueinvoiceitemid", invoiceItem.getLong("id"));
            item.set("originalseq", invoiceItem.get("seq"));
            totalAmount = totalAmount.add(amount);
            totalTax = totalTax.add(tax);
        }
        setBillAmount(reverseBill, totalAmount, totalTax);
        // This must run after setBillAmount, because it copies the totalamount that call has just
        // written.
        reverseBill.set("oldtotalamount", reverseBill.get("totalamount"));
        return reverseBill;
    }

    /**
     * 根据冲销单生成重开单（未保存）：红冲时按红冲单（用户编辑后的红冲部分）取反生成蓝字重开单，
     * 作废时按作废单（作废发票的全部内容）生成重开单。重开单不再关联原蓝票。
     *
     * @param reverseBillJson 冲销单
     * @param isRedFlush 是否红冲
     * @return 重开单
     */
    public static DynamicObject createReIssueBill(JSONObject reverseBillJson, boolean isRedFlush) {
        DynamicObject reIssueBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // Header and items are taken from the JSON form of the reverse bill, so edits the user
        // made to that bill carry into the reissue.
        DynamicObjectUtil.json2DynamicObjectContainItems(reverseBillJson, reIssueBill, false);
        reIssueBill.set("id", DBServiceHelper.genGlobalLongId());
        // createBillNo strips the reverse bill's _B_ or _C_ suffix, so the new number reads
        // original_D_batch rather than stacking suffixes.
        reIssueBill.set("billno", createBillNo(reverseBillJson.getString("billno"), SOURCE_TYPE_REISSUE));
        reIssueBill.set("billsourcetype", SOURCE_TYPE_REISSUE);
        // Blue invoice links, info code and red reason describe only the reverse document, so they
        // are cleared and the reissue stands as a new blue bill.
        reIssueBill.set("blueinvoicecode", "");
        reIssueBill.set("blueinvoiceno", "");
        reIssueBill.set("originalissuetime", null);
        reIssueBill.set("infocode", "");
        reIssueBill.set("redreason", "");
        resetProcessState(reIssueBill);

        boolean isTax = "1".equals(reIssueBill.getString("hsbz"));
        // Red-flush rows are negative, so multiplying by -1 turns amount -100 and tax -13 back
        // into 100 and 13. Invalidation rows are already positive and keep their sign.
        BigDecimal sign = isRedFlush ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        int seq = 1;
        // Unlike createReverseBill, the entry is not cleared: the rows from the JSON are kept and
        // given new ids and seq values.
        for (DynamicObject item : reIssueBill.getDynamicObjectCollection(ITEM_ENTRY)) {
            item.set("id", DBServiceHelper.genGlobalLongId());
            item.set("seq", seq++);
            // Set to 0 so that no reissue row still points at a blue invoice row.
            item.set("blueinvoiceitemid", 0L);
            BigDecimal amount = item.getBigDecimal("amount").multiply(sign);
            BigDecimal tax = item.getBigDecimal("tax").multiply(sign);
            BigDecimal num = item.getBigDecimal("num").multiply(sign);
            setItemAmount(item, amount, tax, num, isTax);
            totalAmount = totalAmount.add(amount);
            totalTax = totalTax.add(tax);
        }
        setBillAmount(reIssueBill, totalAmount, totalTax);
        reIssueBill.set("oldtotalamount", reIssueBill.get("totalamount"));
        return reIssueBill;
    }

    /**
     * 新单据编号：原始单据编号_来源类型_批次号（由冲销单生成时取冲销单编号中的原始单据编号）
     */
    private static String createBillNo(String billNo, String sourceType) {
        // A null number becomes empty, so the result then begins with an underscore.
        String oriBillNo = StringUtils.defaultString(billNo);
        // Red is tested before invalid, and the loop stops at the first match, so at most one
        // suffix is removed. Because the index must be positive, a match at position 0 is ignored.
        for (String reverseType : new String[]{SOURCE_TYPE_RED, SOURCE_TYPE_INVALID}) {
            int index = oriBillNo.lastIndexOf('_' + reverseType + '_');
            if (index > 0) {
                oriBillNo = oriBillNo.substring(0, index);
                break;
            }
        }
        // Example: SO001_B_x with type D becomes SO001_D_ followed by a newly generated batch
        // number.
        return oriBillNo + '_' + sourceType + '_' + UUID.getBatchNumber();
    }

    /**
     * 新生成的单据未开票、未匹配
     */
    private static void resetProcessState(DynamicObject bill) {
        // Only header fields are reset here; the item-level issued fields are zeroed in
        // setItemAmount.
        bill.set("comprehensivestatus", "");
        bill.set("confirmstate", "0");
        bill.set("confirmamount", BigDecimal.ZERO);
        bill.set("matchstatus", "");
        bill.set("operatebatch", "");
        bill.set("issuedamount", BigDecimal.ZERO);
        bill.set("issuedtax", BigDecimal.ZERO);
    }

    /**
     * 明细金额：价税合计=金额+税额；剩余可开数量、税额取本行，剩余可开金额含税单据为价税合计、不含税为金额；已开为0
     */
    private static void setItemAmount(DynamicObject item, BigDecimal amount, BigDecimal tax, BigDecimal num, boolean isTax) {
        item.set("amount", amount);
        item.set("tax", tax);
        item.set("num", num);
        // Tax-inclusive example: amount 100 and tax 13 give taxamount 113 and remainvalidamount
        // 113. Tax-exclusive gives remainvalidamount 100. remainvalidtax is 13 in both cases.
        item.set("taxamount", amount.add(tax));
        item.set("remainvalidnum", num);
        item.set("remainvalidamount", isTax ? amount.add(tax) : amount);
        item.set("remainvalidtax", tax);
        item.set("issuedamount", BigDecimal.ZERO);
        item.set("issuedtax", BigDecimal.ZERO);
        item.set("issuedtotaltaxamount", BigDecimal.ZERO);
        item.set("issuednum", BigDecimal.ZERO);
    }

    /**
     * 表头金额、税额、价税合计及剩余可开金额、税额
     */
    private static void setBillAmount(DynamicObject bill, BigDecimal totalAmount, BigDecimal totalTax) {
        bill.set("invoiceamount", totalAmount);
        bill.set("totaltax", totalTax);
        bill.set("totalamount", totalAmount.add(totalTax));
        // surplusamount is always the pre-tax total, whatever hsbz is, whereas an item's
        // remainvalidamount includes tax on tax-inclusive bills.
        bill.set("surplusamount", totalAmount);
        bill.set("surplustax", totalTax);
        // The count includes every row in the entry, whatever its row type.
        bill.set("itemcount", bill.getDynamicObjectCollection(ITEM_ENTRY).size());
    }
}
